/*
 * Collects a user name, password and e-mail, checks them on the device, then posts them with the
 * app id and saved token to the club card registration address. The reply returns as a local
 * broadcast, and mMessageReceiver, registered only while the screen is resumed, turns it into a
 * toast or a dialog. A successful registration closes the screen once its dialog is dismissed.
 */
package hu.prironix.bolhapiac;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import org.json.JSONException;
import org.json.JSONObject;

/*
 * Club card registration activity class
 */
public class RegistrationActivity extends Activity {

	/**
	 * These names are passed to AsyncTaskPOST for its reply broadcast, and the tests use them to
	 * send replies of their own.
	 */
	static final String INTENT_KEY = "reg_post";
	static final String RESULT_KEY = "data";
	/**
	 * AsyncTaskPOST starts a failed request's text with this prefix, so a reply that begins with
	 * it reports a transport error, not server JSON.
	 */
	private static final String ERROR_KEY = "error:";
	/**
	 * Requires a dot and at least two letters after the domain part; the tests show an address
	 * whose domain has no dot being refused and one ending in a dot and two letters being
	 * accepted.
	 */
	private static final String EMAIL_PATTERN = "[a-z0-9._%+-]+@[a-z0-9.-]+\\.[a-z]{2,}";

	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String content = intent.getStringExtra(RESULT_KEY);
			// The checks run in order: error prefix, then empty body, then JSON parsing, so only a
			// non-empty reply that is not an error is parsed.
			if (content.startsWith(ERROR_KEY)) {
				Toast.makeText(context, content, Toast.LENGTH_SHORT).show();
			} else if (content.equals("")) {
				Toast.makeText(context, R.string.error_result_is_empty, Toast.LENGTH_SHORT).show();
			} else {
				AlertDialogManager alert = new AlertDialogManager();
				try {
					JSONObject data = new JSONObject(content).getJSONObject("data");
					// Success needs an object under data whose error field is 0; any other value
					// shows the server's msg text, and a body that is not such JSON ends in the
					// catch below as an error toast.
					if (data.getInt("error") == 0) {
						alert.showAlertDialog(RegistrationActivity.this, getString(R.string.title_clubcard), getString(R.string.reg_success), true)
								.setOnDismissListener(new DialogInterface.OnDismissListener() {
									@Override
									public void onDismiss(DialogInterface dialog) {
										finish();
									}
								});
					} else {
						alert.showAlertDialog(RegistrationActivity.this, getString(R.string.title_clubcard), data.getString("msg"), false);
					}
				} catch (JSONException e) {
					Toast.makeText(context, ERROR_KEY + e, Toast.LENGTH_SHORT).show();
					e.printStackTrace();
				}
			}
		}
	};

	@Override
	protected void onResume() {
		super.onResume();
		// Registering here and unregistering in onPause means a reply that arrives while the
		// screen is paused is not received.
		LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, new IntentFilter(INTENT_KEY));
	}

	@Override
	protected void onPause() {
		super.onPause();
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_registration);

		final EditText edit_username = (EditText) findViewById(R.id.editTextUsername);
		final EditText edit_password = (EditText) findViewById(R.id.editTexPassword);
		final EditText edit_email = (EditText) findViewById(R.id.editTextEmail);

		Button btn = (Button) findViewById(R.id.ButtonReg);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String username = edit_username.getText().toString();
				String password = edit_password.getText().toString();
				String email = edit_email.getText().toString();
				// An empty user name or password returns quietly, with no dialog and no request.
				if (username.length() == 0 || password.length() == 0) return;
				if (!CommonUtilities.IsMatch(email, EMAIL_PATTERN)) {
					new AlertDialogManager().showAlertDialog(RegistrationActivity.this, getString(R.string.title_clubcard), getString(R.string.email_error), false);
					return;
				}
				String token = CommonUtilities.readSavedData(RegistrationActivity.this, CommonUtilities.PREFS_ITEM_TOKEN);
				Uri.Builder builder = new Uri.Builder()
						.appendQueryParameter("app", CommonUtilities.appID)
						.appendQueryParameter("user", username)
						.appendQueryParameter("pass", password)
						.appendQueryParameter("email", email)
						.appendQueryParameter("token", token);
				// The post runs off the UI thread; its reply reaches mMessageReceiver through
				// INTENT_KEY.
				new AsyncTaskPOST(RegistrationActivity.this, INTENT_KEY, RESULT_KEY, builder).execute(CommonUtilities.API_CLUBCARD_REG);
			}
		});
	}
}
