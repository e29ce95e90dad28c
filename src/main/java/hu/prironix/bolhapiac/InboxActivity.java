/*
 * Shows the stored messages as a list and opens the matching detail screen for any one of them. On
 * creation, a message id found in the saved state or the intent is looked up by rid and its detail
 * screen is opened at once. Each onResume reloads rows with type below 10, newest first, turns
 * them into a JSONArray and hands that array to ListAdapter. The list field is shared state: the
 * adapter draws from it and the click and long-click handlers read the same array by position, so
 * it must be rebuilt whenever rows change. A long press deletes a row after confirmation and
 * rebuilds the list.
 */
package hu.prironix.bolhapiac;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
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
 * Inbox activity class
 */
public class InboxActivity extends Activity {

  private JSONArray list;
  private ListView listv;

	// Read a string from the saved state, or else from the intent extras
  protected String getStringExtra(Bundle savedInstanceState, String key) {
  	// The saved state wins over the intent; the extras are consulted only when the state is
  	// missing or has no value for the key, and null comes back if neither has it.
  	String value;
    if (savedInstanceState == null) {
    	value = null;
    } else {
      value = (String) savedInstanceState.getSerializable(key);
    }
    if (value==null) {
      Bundle extras = getIntent().getExtras();
      if (extras != null) value = extras.getString(key);
    }
    return value;
  }

	
  @Override
  protected void onCreate(Bundle savedInstanceState) {
  	super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_inbox);

    String rid = getStringExtra(savedInstanceState, "MessageId");
  
  	// A missing or empty id skips the lookup, and the screen just shows the list.
  	if (rid != null && !rid.equals("")) {
    	DatabaseHandler db = new DatabaseHandler(this);
    	DBItems data = db.getItem(rid);
    	db.close();
    	// When no row has that rid, the inbox stays on screen without any error.
    	if (data != null) {
      	Intent myIntent;
        // Type 1 opens the meeting screen, 2 the vote screen, and every other type the plain
        // message screen; list taps use the same mapping.
        switch(data.getType()) {
        case 1:
        	myIntent = new Intent(InboxActivity.this, MeetActivity.class);
                break;
        case 2:
        	myIntent = new Intent(InboxActivity.this, VoteActivity.class);
                break;
        default:
        	myIntent = new Intent(InboxActivity.this, MessageActivity.class);
                break;
        }
        // Numbers go out as strings, so the detail screens receive every extra as a String.
        myIntent.putExtra("message", data.getMessage());
        myIntent.putExtra("rid", String.valueOf(data.getRID()));
        myIntent.putExtra("id", String.valueOf(data.getID()));
        myIntent.putExtra("pid", String.valueOf(data.getParent()));
        myIntent.putExtra("img", data.getImg());
        myIntent.putExtra("fb", data.getFacebook());
        myIntent.putExtra("btn", data.getButton());
      	startActivity(myIntent);
    	}
    }
  
  	// top menu
    ImageView topMenu = (ImageView) findViewById(R.id.ivTopMenuInbox);
  	topMenu.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
		    Intent myIntent = new Intent(v.getContext(), MenuActivity.class);
				InboxActivity.this.startActivity(myIntent);        			
			}
  	});

  	// back button
    LinearLayout btnBack = (LinearLayout) findViewById(R.id.ButtonBack);
  	btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				InboxActivity.this.finish();
			}
  	});
  }

  /**
   * Copies each DBItems into a JSONObject under the db_ keys that ListAdapter and the click
   * handlers read, keeping the given order so a list position indexes the same row. A
   * JSONException drops only that item. Each call sets a new adapter, which is how the view is
   * refreshed after a delete.
   */
  private void genList(List<DBItems> temp) {
    list = new JSONArray();
    for (int i = 0; i < temp.size(); i++) {
      DBItems elem = temp.get(i);
      JSONObject item = new JSONObject();
      try {
        item.put("db_id", elem.getID());
        item.put("db_rid", elem.getRID());
        item.put("db_type", elem.getType());
        item.put("db_message", elem.getMessage());
        item.put("db_time", elem.getTime());
        item.put("db_pid", elem.getParent());
        item.put("db_image", elem.getImg());
        item.put("db_fb", elem.getFacebook());
        item.put("db_btn", elem.getButton());
        list.put(item);
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }
    ListAdapter listAdapter = new ListAdapter(InboxActivity.this, list, getBaseContext());
    listv.setAdapter(listAdapter);
  }

  
  @Override
  protected void onResume() {
    super.onResume();

    //get from db all items
    DatabaseHandler db = new DatabaseHandler(this);
    // Only types below 10 are listed; the ordering clause travels inside the where text.
    List<DBItems> temp = db.getWhereItems("type<10 order by id desc");
    
    // On an empty result the list view is neither looked up nor given an adapter.
    if (temp.size()==0) {
    	Toast.makeText(getApplicationContext(), R.string.list_empty, Toast.LENGTH_SHORT).show();
    } else {
      listv = (ListView) findViewById(R.id.listViewInbox);

      genList(temp);

      listv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
          try {
            // Position matches the index in list because the adapter draws each row from the same
            // array.
            JSONObject item = list.getJSONObject(position);
            Intent myIntent;

            switch(item.getInt("db_type")) {
            case 1:
              myIntent = new Intent(view.getContext(), MeetActivity.class);
                      break;
            case 2:
              myIntent = new Intent(view.getContext(), VoteActivity.class);
                      break;
            default:
              myIntent = new Intent(view.getContext(), MessageActivity.class);
                      break;
            }
            myIntent.putExtra("message", item.getString("db_message"));
            // getString turns the stored numbers back into strings, matching the extras sent from
            // onCreate.
            myIntent.putExtra("rid", item.getString("db_rid"));
            myIntent.putExtra("id", item.getString("db_id"));
            myIntent.putExtra("pid", item.getString("db_pid"));           
            myIntent.putExtra("img", item.getString("db_image"));
            myIntent.putExtra("fb", item.getString("db_fb"));
            myIntent.putExtra("btn", item.getString("db_btn"));
            startActivity(myIntent);
          } catch (JSONException e) {
            e.printStackTrace();
          }
        }
      });
      listv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
        public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
          AlertDialog.Builder builder = new AlertDialog.Builder(InboxActivity.this);
          builder.setTitle(parent.getResources().getString(R.string.delete_title));
          builder.setMessage(parent.getResources().getString(R.string.delete_text));
          builder.setIcon(R.drawable.failure);
          builder.setPositiveButton(InboxActivity.this.getString(R.string.alert_yes),new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
              try {
                // Position was captured as final when the dialog opened, so the item chosen by the
                // long press is the one deleted.
                JSONObject item = list.getJSONObject(position);
                DatabaseHandler db = new DatabaseHandler(InboxActivity.this);
                SQLiteDatabase sql = db.getWritableDatabase();
                // Deleting by local id rather than rid removes just this row, even if another row
                // shares its rid.
                sql.delete("messages", "id = ?",
                    new String[] { item.getString("db_id") });
                sql.close();
                // Re-querying after the delete and rebuilding the adapter keeps positions in list
                // aligned with what is shown.
                List<DBItems> temp = db.getWhereItems("type<10 order by id desc");
                db.close();
                genList(temp);
                listv.invalidate();

              } catch (JSONException e) {
                e.printStackTrace();
              }
            }
          });
          builder.setNegativeButton(InboxActivity.this.getString(R.string.alert_no), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
          });
          builder.create().show();
          return true;
        }
      });
    }
    // Closes the helper after the query; the delete handler opens its own.
    db.close();
  }
}
