/*
 * Shows the app's main menu as a list built from a string-array resource and starts a different
 * screen for each row position. The local adapter inflates one row layout per item and reuses
 * recycled views. The click listener maps the row index to a target activity, so the order of
 * entries in the resource must match the switch.
 */
package hu.prironix.bolhapiac;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

public class MenuActivity extends Activity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_menu);

		ListView mainListView = (ListView) findViewById(R.id.listViewMenu);
		
		String[] menuitems = getResources().getStringArray(R.array.menu_array);

		// Minimal adapter over a String array: the count is the array length and each item id is
		// its position.
		class customListAdapter extends BaseAdapter {
		    private LayoutInflater inflater = null;
		    String[] data;

		    public customListAdapter(Context context, String[] values) {
		        this.data = values;
		        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		    }

		    @Override
		    public int getCount() {
		        return data.length;
		    }

		    @Override
		    public Object getItem(int position) {
		        return data[position];
		    }

		    @Override
		    public long getItemId(int position) {
		        return position;
		    }

		    @SuppressLint("InflateParams")
			@Override
		    public View getView(int position, View convertView, ViewGroup parent) {

		        View vi=convertView;
		        // A new row is inflated only when the list offers no recycled view; otherwise the
		        // existing view just gets new text.
		        if(vi == null)
		            vi = inflater.inflate(R.layout.menurow, null);

		        TextView text = (TextView) vi.findViewById(R.id.rowTextView);

		        text.setText(data[position]);

		        return vi;
		    }

		} 		
		customListAdapter listAdapter = new customListAdapter(this, menuitems);
		
		mainListView.setAdapter(listAdapter);
		
		mainListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				Intent myIntent;
				switch (position) {
				// The first row opens a compose screen for a fixed admin message. Rid "144" is the
				// server message id, and id and pid of "0" mean no stored item, so MessageActivity
				// keeps its input visible and clears the input hint.
				case 0: 
					myIntent = new Intent(view.getContext(), MessageActivity.class);
					myIntent.putExtra("message",getString(R.string.message_admin));
					myIntent.putExtra("rid","144");
					myIntent.putExtra("id","0");
					myIntent.putExtra("pid","0");
					myIntent.putExtra("img","");
					myIntent.putExtra("fb","");
					myIntent.putExtra("btn","");
					break;
				case 1: myIntent = new Intent(view.getContext(), StreamActivity.class); break;
				case 2: myIntent = new Intent(view.getContext(), InboxActivity.class); break;
				case 3: myIntent = new Intent(view.getContext(), OutboxActivity.class); break;
				case 4: myIntent = new Intent(view.getContext(), ClubcardActivity.class); break;
				// Position 5 and any later row all open the info screen.
				default: myIntent = new Intent(view.getContext(), InfoActivity.class);
				}
				
				startActivity(myIntent);
			}

		});       
        
	}
}
