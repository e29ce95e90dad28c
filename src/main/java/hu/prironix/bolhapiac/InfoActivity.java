/*
 * Shows the info screen and wires its two controls: the top image starts MenuActivity above this
 * screen, and the back button closes this screen.
 */
package hu.prironix.bolhapiac;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

/*
 * Info activity class: what the app is
 */
public class InfoActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_info);

		ImageView topMenu = (ImageView) findViewById(R.id.ivTopMenuInfo);
		topMenu.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The clicked view's context starts the menu, and this activity stays on the back
				// stack beneath it.
				startActivity(new Intent(v.getContext(), MenuActivity.class));
			}
		});

		LinearLayout btnBack = (LinearLayout) findViewById(R.id.ButtonBack);
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Finishing returns to whichever screen started this one.
				finish();
			}
		});
	}
}
