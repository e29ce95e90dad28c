/*
 * Lists every message stored in the database, received and sent, in the order getAllItems returns
 * them. A tap opens the screen for that message's type, and a long press deletes it after
 * confirmation. genList reloads the rows into items and rebuilds the adapter. onResume calls
 * genList, so changes made on other screens appear on return, and both click handlers map a list
 * position back to a row through that same field.
 */
package hu.prironix.bolhapiac;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
 * Stream activity class: every stored message, received and sent, in one list
 */
public class StreamActivity extends Activity {

	/**
	 * Holds the rows behind the list so click positions can be turned back into database rows;
	 * genList replaces it each time.
	 */
	private List<DBItems> items;
	private ListView listv;

	private void genList() {
		DatabaseHandler db = new DatabaseHandler(this);
		items = db.getAllItems();
		db.close();

		// Each row is copied into a JSON object with its type, message and time, the form
		// ListAdapter is given.
		JSONArray list = new JSONArray();
		for (DBItems elem : items) {
			JSONObject item = new JSONObject();
			try {
				item.put("db_type", elem.getType());
				item.put("db_message", elem.getMessage());
				item.put("db_time", elem.getTime());
				list.put(item);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		listv.setAdapter(new ListAdapter(StreamActivity.this, list, getBaseContext()));
		// An empty database still gets a new empty adapter, so deleting the last row clears the
		// list before the toast appears.
		if (items.size() == 0)
			Toast.makeText(getApplicationContext(), R.string.list_empty, Toast.LENGTH_SHORT).show();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_stream);

		ImageView topMenu = (ImageView) findViewById(R.id.ivTopMenuStream);
		topMenu.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(v.getContext(), MenuActivity.class));
			}
		});

		LinearLayout btnBack = (LinearLayout) findViewById(R.id.ButtonBack);
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		listv = (ListView) findViewById(R.id.listViewStream);
		listv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				DBItems elem = items.get(position);
				Intent myIntent;
				// Only the last decimal digit of the type picks the screen: 1 and 11 open the
				// meeting, 2 and 12 the poll, and any other type, such as 3 or 13, a plain
				// message.
				switch (elem.getType() % 10) {
					case 1: myIntent = new Intent(view.getContext(), MeetActivity.class); break;
					case 2: myIntent = new Intent(view.getContext(), VoteActivity.class); break;
					default: myIntent = new Intent(view.getContext(), MessageActivity.class);
				}
				myIntent.putExtra("message", elem.getMessage());
				// Ids travel as strings, so the opened screens must read them back as string
				// extras.
				myIntent.putExtra("rid", String.valueOf(elem.getRID()));
				myIntent.putExtra("id", String.valueOf(elem.getID()));
				myIntent.putExtra("pid", String.valueOf(elem.getParent()));
				myIntent.putExtra("img", elem.getImg());
				myIntent.putExtra("fb", elem.getFacebook());
				myIntent.putExtra("btn", elem.getButton());
				startActivity(myIntent);
			}
		});

		listv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
				AlertDialog.Builder builder = new AlertDialog.Builder(StreamActivity.this);
				builder.setTitle(getString(R.string.delete_title));
				builder.setMessage(getString(R.string.delete_text));
				builder.setIcon(R.drawable.failure);
				builder.setPositiveButton(getString(R.string.alert_yes), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						DatabaseHandler db = new DatabaseHandler(StreamActivity.this);
						// The position is the one captured when the dialog opened; genList
						// afterwards reloads items so positions match the database again.
						db.deleteItem(items.get(position));
						db.close();
						genList();
					}
				});
				builder.setNegativeButton(getString(R.string.alert_no), null);
				builder.create().show();
				// Returning true consumes the long press, so the ordinary click does not also open
				// the message behind the dialog.
				return true;
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		genList();
	}
}
