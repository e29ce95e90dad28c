/*
 * Runs on the service's worker thread: it fetches a push token, stores it, posts it to the
 * registration endpoint, records whether that succeeded and then broadcasts completion. The stored
 * flag is written before the broadcast goes out.
 */
package hu.prironix.bolhapiac;

import android.app.IntentService;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.android.gms.iid.InstanceID;

import java.io.IOException;

/*
 * Gets the device's push token, saves it, sends it to the news server
 * and tells MainActivity that the registration is complete
 */
public class RegistrationIntentService extends IntentService {

	private static final String TAG = "RegIntentService";
	private static final String ERROR_KEY = "error:";

	public RegistrationIntentService() {
		super(TAG);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		boolean sent = false;
		try {
			String token = InstanceID.getInstance(this).getToken(getPackageName(), "GCM");
			CommonUtilities.writeData(this, CommonUtilities.PREFS_ITEM_TOKEN, token);

			Uri.Builder builder = new Uri.Builder().appendQueryParameter("token", token);
			// doInBackground is called directly, so the post runs synchronously on this worker
			// thread instead of being queued as a task.
			String result = new AsyncTaskPOST(this, null, null, builder).doInBackground(CommonUtilities.API_GCM_REG);
			// A reply starting with "error:" counts as failure, and any other reply counts as
			// success.
			sent = !result.startsWith(ERROR_KEY);
			if (!sent) Log.w(TAG, result);
		} catch (IOException e) {
			Log.w(TAG, "Failed to get the token", e);
		}
		// Written on every path, so a failed token fetch or an error reply stores false and
		// overwrites an earlier true.
		getSharedPreferences(CommonUtilities.PREFS_NAME, MODE_PRIVATE).edit()
				.putBoolean(QuickstartPreferences.SENT_TOKEN_TO_SERVER, sent).apply();

		// Sent even on failure, so a listener must read the stored flag to learn the outcome.
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(QuickstartPreferences.REGISTRATION_COMPLETE));
	}
}
