/*
 * Opens the welcome screen, makes sure the message table exists, and downloads messages newer than
 * the last stored one once push registration reports completion. The registration receiver reads
 * the newest rid from DatabaseHandler and starts an AsyncTaskGET with INTENT_KEY and RESULT_KEY.
 * The last-message receiver listens for that action, reads the response under that key and inserts
 * each returned message. Both receivers are registered only between onResume and onPause, and
 * tapping the welcome layout opens the inbox.
 */
package hu.prironix.bolhapiac;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
 * Main activity class
 */
public class MainActivity extends AppCompatActivity {
  private static final String TAG = "MainActivity";
	private static final String INTENT_KEY="main_post";
	private static final String RESULT_KEY="data";
	private static final String ERROR_KEY="error:";
	/**
	 * Request code handed to the Play services error dialog.
	 */
	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

  //Receive status of registration the device to the push server
  private BroadcastReceiver mRegistrationBroadcastReceiver;
	
	@Override
  protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		
		DatabaseHandler db = new DatabaseHandler(this);

		SQLiteDatabase sql = db.getWritableDatabase();
		// Calling onCreate directly only ensures the table exists; CREATE TABLE IF NOT EXISTS
		// leaves existing rows alone.
		db.onCreate(sql);
		db.close();
    
		RelativeLayout start = (RelativeLayout) findViewById(R.id.WelcomeLayout);
		start.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
        Intent myIntent = new Intent(v.getContext(), InboxActivity.class);
        MainActivity.this.startActivity(myIntent);              
			}
		});

		// When registration completes, fetch the messages newer than the last stored one
		mRegistrationBroadcastReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				DatabaseHandler db = new DatabaseHandler(MainActivity.this);
				// 0 when nothing is stored yet, so the request asks for messages after rid 0.
				int lastId= db.lastPush();
				db.close();

				// The action and extra key passed here are the ones mLastMessageReceiver filters
				// on and reads.
				new AsyncTaskGET(MainActivity.this,INTENT_KEY,RESULT_KEY).execute(CommonUtilities.API_LASTPUSH+lastId);
			}
		};
		
		// Check the Google Play services
		if (checkPlayServices()) {
			// Registration runs only when checkPlayServices returned true.
			Intent intent = new Intent(this, RegistrationIntentService.class);
			startService(intent);
		}

		//check for internet connection
    ConnectionDetector cd = new ConnectionDetector(getApplicationContext());
    // get Internet status
    if (!cd.isConnectingToInternet()) {
      // Internet Connection is not present
      AlertDialogManager alert = new AlertDialogManager();
      // Ask user to connect to Internet
      alert.showAlertDialog(MainActivity.this,getString(R.string.alert_network),getString(R.string.alert_network_up), false);
    }

	}

	@Override
  protected void onResume() {
	    super.onResume();
	    // Registered here and removed in onPause, so broadcasts sent while the activity is paused
	    // are not received.
	    LocalBroadcastManager.getInstance(this).registerReceiver(mRegistrationBroadcastReceiver,
	            new IntentFilter(QuickstartPreferences.REGISTRATION_COMPLETE));
	    LocalBroadcastManager.getInstance(this).registerReceiver(mLastMessageReceiver,new IntentFilter(INTENT_KEY));
	}

	@Override
	protected void onPause() {
	    LocalBroadcastManager.getInstance(this).unregisterReceiver(mRegistrationBroadcastReceiver);
	    LocalBroadcastManager.getInstance(this).unregisterReceiver(mLastMessageReceiver);
	    super.onPause();
	}

	private boolean checkPlayServices() {
		GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
	    int resultCode = apiAvailability.isGooglePlayServicesAvailable(this);
	    // A fixable problem shows the Play dialog, and an unsupported device closes the activity;
	    // both paths return false, so no registration starts.
	    if (resultCode != ConnectionResult.SUCCESS) {
	        if (apiAvailability.isUserResolvableError(resultCode)) {
	            apiAvailability.getErrorDialog(this, resultCode, PLAY_SERVICES_RESOLUTION_REQUEST)
                                            .show();
	        } else {
	            Log.i(TAG, "This device is not supported.");
	            finish();
	        }
	        return false;
	    }
	    return true;
	}
	
	private BroadcastReceiver mLastMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
		  String content = intent.getStringExtra(RESULT_KEY);
			ProgressBar pb = (ProgressBar) MainActivity.this.findViewById(R.id.progressBarStart);

			// A response with the error prefix, an empty body or an empty JSON array stores
			// nothing; anything else must be a JSON object holding a data array.
			if (content.startsWith(ERROR_KEY)) {
				Log.w(TAG, content);
				pb.setVisibility(View.GONE);
			} else if (content.equals("")) {
				Log.w(TAG, getString(R.string.error_result_is_empty));
				pb.setVisibility(View.GONE);
			} else if (!content.equals("[]")) {
		    try {
					JSONObject response = new JSONObject(content);
					JSONArray list = response.getJSONArray("data");
		      // Each element needs tp, msg, rid, img, fb, btn and time; a missing key throws
		      // JSONException, which stops the loop but keeps the rows already inserted.
		      for (int i = 0; i < list.length(); i++) {
		      	JSONObject data = list.getJSONObject(i);

						String p_type=data.getString("tp");
						String p_message=data.getString("msg").replace("'", "''");
						String p_rid=data.getString("rid");
						String p_img=data.getString("img");
						String p_fb=data.getString("fb");
						String p_btn=data.getString("btn");
						long p_time=data.getLong("time");

						DatabaseHandler push_db = new DatabaseHandler(MainActivity.this);
						// New rows get parent 0, and rid and type are parsed from their string
						// form.
						push_db.addItems(new DBItems(Integer.valueOf(p_rid), Integer.valueOf(p_type), p_message, p_time, 0, p_img, p_fb, p_btn));
						push_db.close();

		      } 
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			// The progress bar is hidden after every outcome, including a successful parse.
			pb.setVisibility(View.GONE);				
					
		}
	};

}
