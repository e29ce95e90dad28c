/*
 * Receives push messages, fetches the full message each one points to, stores it locally and posts
 * a notification that opens the inbox. onMessageReceived parses the rid, skips rids already stored
 * as incoming rows (type below 10), downloads the message JSON, saves it and then calls
 * sendNotification. Nothing is stored or shown in these cases: the rid is not numeric, the
 * download returns empty text, the server's error field is non-zero, or the JSON lacks a field.
 */
package hu.prironix.bolhapiac;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.gcm.GcmListenerService;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MyGcmListenerService extends GcmListenerService {

    private static final String TAG = "MyGcmListenerService";

    /**
     * Called when message is received.
     *
     * @param from SenderID of the sender.
     * @param data Data bundle containing message data as key/value pairs.
     *             For Set of keys use data.keySet().
     */
    @Override
    public void onMessageReceived(String from, Bundle data) {
        String title = data.getString("title");
        Log.d(TAG, "From: " + from);
        Log.d(TAG, "Message: " + title);

        String p_rid = data.getString("rid");

        int ridNumber;
        try {
            // A missing or non-numeric rid ends processing here, since it serves as both the
            // duplicate-check key and the stored id.
            ridNumber = Integer.parseInt(p_rid);
        } catch (NumberFormatException e) {
            Log.w(TAG, "Invalid rid: " + p_rid);
            return;
        }
        
        DatabaseHandler push_db = new DatabaseHandler(MyGcmListenerService.this);
		// Only incoming rows count as duplicates. Answers stored by the activities have types
		// above 10 and share the rid, so they do not suppress an incoming message.
		List<DBItems> temp = push_db.getWhereItems("type<10 and rid="+ridNumber);
		push_db.close();
		
		if(temp.size() == 0) {

			String content = CommonUtilities.readData(CommonUtilities.API_MESSAGE+p_rid);

			if(!content.equals("")) {
				try {
					JSONObject response = new JSONObject(content);
					JSONObject obj = response.getJSONObject("data");
					int err = obj.getInt("error");
					if(err==0) {
						
						// Single quotes are doubled, as in SQL string literals, before the text is
						// stored.
						String p_message = obj.getString("msg").replace("'", "''");
						String p_type = obj.getString("tp");
						String p_img = obj.getString("img");
						String p_fb = obj.getString("fb");
						String p_btn = obj.getString("btn");
						long p_time = obj.getLong("tm");
						
						push_db = new DatabaseHandler(MyGcmListenerService.this);
						// A parent of 0 marks an incoming message with no local parent row.
						push_db.addItems(new DBItems(Integer.valueOf(p_rid),Integer.valueOf(p_type),p_message,p_time,0,p_img,p_fb,p_btn));
						push_db.close();
					
						// send notification
				        sendNotification(title,p_rid);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
		   }
		}
    }

    /**
     * Create and show a simple notification containing the received GCM message.
     *
     * @param message GCM message received.
     */
    private void sendNotification(String message, String rid) {
        Intent intent = new Intent(this, InboxActivity.class);
        intent.putExtra("NotificationMessage", "1");
        intent.putExtra("MessageId", rid);
        // Using the rid as the action makes intents for different messages unequal, so each gets
        // its own PendingIntent instead of reusing one that carries older extras.
        intent.setAction(rid);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
                PendingIntent.FLAG_ONE_SHOT);

        Uri defaultSoundUri= RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.notify)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(message)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // The fixed notification id means each new message replaces the previous notification.
        notificationManager.notify(0 /* ID of notification */, notificationBuilder.getNotification());
    }
}
