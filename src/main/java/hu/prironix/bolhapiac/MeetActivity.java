/*
 * Shows one meet-type message with an optional image and lets the user answer it with a single
 * button press. onCreate reads the message fields from the launching intent's extras and checks
 * the local database for an earlier answer to this item. If none is recorded, the button posts an
 * empty answer to the server. The reply arrives as a local broadcast, which mMessageReceiver
 * handles only while the activity is resumed. On success it stores a type 11 row, so the answer
 * later appears in the outbox and the button stays hidden on later visits.
 */
package hu.prironix.bolhapiac;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

public class MeetActivity extends Activity {
	
	/**
	 * Broadcast action handed to the POST task and used as the receiver's filter. Both must match,
	 * or replies are never delivered to this screen.
	 */
	private static final String INTENT_KEY = "meet_post";
	private static final String RESULT_KEY = "data";
	/**
	 * Prefix marking a failed request. Such replies are shown to the user verbatim instead of
	 * being stored.
	 */
	private static final String ERROR_KEY = "error:";
	/**
	 * Set from the intent extras in onCreate and read later by the receiver to build the stored
	 * row, so onCreate must run before any reply is handled.
	 */
	private String rid,_id,btnText;

	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			
			String content = intent.getStringExtra(RESULT_KEY);
			
			// There are three outcomes: error-prefixed text is toasted as is, an empty reply shows
			// the empty-result message, and any other reply counts as success.
			if (!content.startsWith(ERROR_KEY)) {
				if (content.equals(""))
					Toast.makeText(context, R.string.error_result_is_empty,Toast.LENGTH_LONG).show();
				else {

					Toast.makeText(getApplicationContext(), R.string.message_send, Toast.LENGTH_SHORT).show();

					DatabaseHandler db = new DatabaseHandler(MeetActivity.this);
					// Seconds since the epoch: 1,700,000,000,123 ms becomes 1,700,000,000.
					long unixTime = System.currentTimeMillis() / 1000L;
					
					// Type 11 marks a sent meet answer; the outbox lists rows with type above 10
					// and reopens type 11 rows here. The button text is stored as the message and
					// the local item id becomes the parent. Integer.valueOf throws unless rid and
					// _id hold integer strings.
					db.addItems(new DBItems(Integer.valueOf(rid),11,btnText, unixTime,Integer.valueOf(_id),"","",""));
					db.close();

				}
			} else {
				Toast.makeText(context, content, Toast.LENGTH_LONG).show();
			}
		}
	};

	@Override
	protected void onResume() {
		super.onResume();
		// Because the receiver is registered in onResume and removed in onPause, a reply that
		// arrives while the activity is in the background is not handled.
		LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
				new IntentFilter(INTENT_KEY));
	}

	@Override
	protected void onPause() {
		super.onPause();
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_meet);
		
		ImageLoader imageLoader=new ImageLoader(getBaseContext().getApplicationContext());
		
		String message = getIntent().getExtras().getString("message");
		rid = getIntent().getExtras().getString("rid");
		_id = getIntent().getExtras().getString("id");
		String pid = getIntent().getExtras().getString("pid");
		btnText = getIntent().getExtras().getString("btn");
		String image = getIntent().getExtras().getString("img");

		ImageView messageImage = (ImageView) findViewById(R.id.imageViewMeet);
		if(image != null && image.length() > 0){
			String imageUrl = CommonUtilities.imageURL.concat(image+".jpg");
			imageLoader.DisplayImage(imageUrl, messageImage);
			messageImage.setAdjustViewBounds(true);
			messageImage.setVisibility(View.VISIBLE);	
		}
		else messageImage.setVisibility(View.GONE);
		
		ImageView topMenu = (ImageView) findViewById(R.id.ivTopMenuMeet);
		topMenu.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				Intent myIntent = new Intent(v.getContext(), MenuActivity.class);
				startActivity(myIntent);
			}
		});
		
		// Message state check
		DatabaseHandler db = new DatabaseHandler(this);
		Boolean sended = db.isSend(_id);
		db.close();
		
		Button btn = (Button) findViewById(R.id.ButtonMeet);
		// An empty btn extra falls back to the default meet label, which is then both shown and
		// stored as the answer text.
		if(btnText.length() == 0) btnText = getString(R.string.button_meet);
		btn.setText(btnText);
		// Once an answer is recorded for this item, the button is hidden and the message gets a
		// bold note with the label that was sent, so no second answer can be posted from here.
		if(!sended) {
			btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
				
					String token=CommonUtilities.readSavedData(MeetActivity.this,CommonUtilities.PREFS_ITEM_TOKEN);
			
					// The answer parameter is sent empty; the token and the message rid alone
					// identify the meet request.
					Uri.Builder builder = new Uri.Builder()
						.appendQueryParameter("token", token)
						.appendQueryParameter("message", rid)
						.appendQueryParameter("answer", "");
					
					new AsyncTaskPOST(MeetActivity.this, INTENT_KEY, RESULT_KEY, builder)
						.execute(CommonUtilities.API_ANSWER);
				}
			});
			
		} else {
			btn.setVisibility(View.GONE);
			message += "<br /><b>"+getResources().getString(R.string.button_meet_sended)+" "+btnText+"</b>";			
		}
		
		// A pid other than "0" means a stored answer is being reopened. The button is hidden and
		// the text is rebuilt from the parent row, with the default meet label appended.
		if(pid != null && !pid.equals("0")) {
			
			btn.setVisibility(View.GONE);
			
			List<DBItems> temp = db.getWhereItems("id="+pid);
			if(temp.size()>0) {
				DBItems elem = temp.get(0);
				message = elem.getMessage()+"<p><b>"+getResources().getString(R.string.button_meet)+"</b></p>";
			}
			
			db.close();
		}
		
		TextView text = (TextView) findViewById(R.id.textMeet);
		// The text is rendered as HTML so that the br, p and b tags added above take effect.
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
