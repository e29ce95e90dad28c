/*
 * Shows one message with an optional image and lets the user send a free-text answer or share the
 * message's link. onCreate loads the fields from the intent extras, and the send button posts the
 * typed answer through an asynchronous task. mMessageReceiver, registered only while the activity
 * is resumed, handles the server reply delivered as a local broadcast. A successful reply stores
 * the answer as a type 13 row and clears the input. When pid refers to a stored row, the screen
 * becomes read-only and shows that row's text instead.
 */
package hu.prironix.bolhapiac;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

public class MessageActivity extends Activity {
	
	/**
	 * Must match both the action given to the POST task and the receiver filter. It differs from
	 * the meet screen's key, so each screen handles only its own replies.
	 */
	private static final String INTENT_KEY = "message_post";
	private static final String RESULT_KEY = "data";
	private static final String ERROR_KEY = "error:";
	public ImageLoader imageLoader;
	private EditText edit;
	private String rid,_id;

	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			
			String content = intent.getStringExtra(RESULT_KEY);
			
			if (!content.startsWith(ERROR_KEY)) {
				if (content.equals(""))
					Toast.makeText(context, R.string.error_result_is_empty,Toast.LENGTH_LONG).show();
				else {

					Toast.makeText(getApplicationContext(), R.string.message_send, Toast.LENGTH_SHORT).show();

					DatabaseHandler db = new DatabaseHandler(MessageActivity.this);
					long unixTime = System.currentTimeMillis() / 1000L;
					
					// Type 13 marks a sent text answer, and newlines become br tags so the stored
					// text renders through Html.fromHtml when reopened. The text is read from the
					// field when the reply arrives, so any edit made while the request is in
					// flight changes what is stored.
					db.addItems(new DBItems(Integer.valueOf(rid),13,edit.getText().toString().replace("\n", "<br />"), unixTime,Integer.valueOf(_id),"","",""));
					db.close();
					
					// The field is cleared only after the row above has read its text.
					edit.setText("");
				}
			} else {
				Toast.makeText(context, content, Toast.LENGTH_LONG).show();
			}
		}
	};

	@Override
	protected void onResume() {
		super.onResume();
		LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
				new IntentFilter(INTENT_KEY));
	}

	@Override
	protected void onPause() {
		super.onPause();
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
	}
	
	@SuppressLint("DefaultLocale")
	private void shareAppLinkViaFacebook(String urlToShare) {

	    Intent intent = new Intent(Intent.ACTION_SEND);
	    intent.setType("text/plain");
	    intent.putExtra(Intent.EXTRA_TEXT, urlToShare);

	    boolean facebookAppFound = false;
	    List<ResolveInfo> matches = getPackageManager().queryIntentActivities(intent, 0);
	    for (ResolveInfo info : matches) {
	        // Lowercasing makes the prefix check case-insensitive; the first matching package
	        // wins.
	        if (info.activityInfo.packageName.toLowerCase().startsWith("com.facebook.katana")) {
	            intent.setPackage(info.activityInfo.packageName);
	            facebookAppFound = true;
	            break;
	        }
	    }

	    if (!facebookAppFound) {
	        String sharerUrl = "https://m.facebook.com/sharer.php?u=" + urlToShare;
	        intent = new Intent(Intent.ACTION_VIEW, Uri.parse(sharerUrl));
	    }
	    startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_message);
		
		imageLoader=new ImageLoader(getBaseContext().getApplicationContext());
		
		String message = getIntent().getExtras().getString("message");
		rid = getIntent().getExtras().getString("rid");
		_id = getIntent().getExtras().getString("id");
		String pid = getIntent().getExtras().getString("pid");
		String image = getIntent().getExtras().getString("img");
		final String fblink = getIntent().getExtras().getString("fb");
		
		ImageView topMenu = (ImageView) findViewById(R.id.ivTopMenuMessage);
		topMenu.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				Intent myIntent = new Intent(v.getContext(), MenuActivity.class);
				startActivity(myIntent);
			}
		});

		ImageView messageImage = (ImageView) findViewById(R.id.imageViewMessage);
		if(image != null && image.length() > 0){
			String imageUrl = CommonUtilities.imageURL.concat(image+".jpg");
			imageLoader.DisplayImage(imageUrl, messageImage);
			messageImage.setAdjustViewBounds(true);
			messageImage.setVisibility(View.VISIBLE);	
		}
		else messageImage.setVisibility(View.GONE);
		
		edit = (EditText) findViewById(R.id.editTextMessage);
		// An id of "0" means the screen has no stored item behind it, as when opened from the
		// menu's admin entry, so the input hint is removed.
		if(_id.equals("0")) edit.setHint("");
		
		Button btn = (Button) findViewById(R.id.ButtonSend);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Empty input is only logged; nothing is sent.
				if(edit.getText().toString().length() > 0){
					
					String token=CommonUtilities.readSavedData(MessageActivity.this,CommonUtilities.PREFS_ITEM_TOKEN);
			
					Uri.Builder builder = new Uri.Builder()
						.appendQueryParameter("token", token)
						.appendQueryParameter("message", rid)
						.appendQueryParameter("answer", edit.getText().toString());
					
					new AsyncTaskPOST(MessageActivity.this, INTENT_KEY, RESULT_KEY, builder)
						.execute(CommonUtilities.API_ANSWER);
					
				} else Log.w("TAG", "string length = 0");
			}
		});
		
		Button btnFB = (Button) findViewById(R.id.ButtonFacebook);
		btnFB.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
					shareAppLinkViaFacebook(fblink);
			}
		});

		// The share button is made visible only when a non-empty link was passed in.
		if(fblink != null && fblink.length() > 0){
			btnFB.setVisibility(View.VISIBLE);
		}

		TextView text = (TextView) findViewById(R.id.textMessage);
		
		// A pid other than "0" marks a stored answer. The input and send button are hidden and the
		// text comes from the parent row; the intent's message is kept if no row matches.
		if(pid != null && !pid.equals("0")) {
			
			edit.setVisibility(View.GONE);
			btn.setVisibility(View.GONE);
			
			DatabaseHandler db = new DatabaseHandler(this);
			List<DBItems> temp = db.getWhereItems("id="+pid);
			if(temp.size()>0) {
				DBItems elem = temp.get(0);
				message = elem.getMessage();
			}
			
			db.close();
		}

		text.setText(Html.fromHtml(message));

		LinearLayout btnBack = (LinearLayout) findViewById(R.id.ButtonBack);
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				finish();
			}
		});       
	}
}
