/*
 * Lists the user's sent answers (rows with type above 10, newest id first) and lets the user
 * reopen or delete one. genList converts the database rows into a JSONArray that both backs the
 * ListAdapter and serves as the lookup table for clicks, so a list position indexes into the array
 * from the latest genList call. A tap reopens the row in the activity matching its type, with the
 * same extras the other screens read. A long press asks for confirmation, deletes the row and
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

public class OutboxActivity extends Activity {

	/**
	 * Replaced as a whole by each genList call. The click handlers read it at click time, so they
	 * see the latest contents.
	 */
	private JSONArray list;
	private ListView listv;

	private void genList(List<DBItems> temp) {
		
		// Starting a fresh array on every call means a rebuild after a delete does not append to
		// old entries.
		list = new JSONArray();

		for(int i=0; i < temp.size(); i++) {
			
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
	
	// custom list
		ListAdapter listAdapter = new ListAdapter(OutboxActivity.this, list, getBaseContext());
		listv.setAdapter(listAdapter);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_outbox);

		ImageView topMenu = (ImageView) findViewById(R.id.ivTopMenuOutbox);
		topMenu.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				Intent myIntent = new Intent(v.getContext(), MenuActivity.class);
				startActivity(myIntent);
			}
		});
        
        LinearLayout btnBack = (LinearLayout) findViewById(R.id.ButtonBack);
        btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				finish();
			}
		});

        DatabaseHandler db = new DatabaseHandler(this);
        // The ordering clause is appended to the filter so the newest answer appears first.
        List<DBItems> temp = db.getWhereItems("type>10 order by id desc");
		
		// With no rows, only a toast is shown; the list view gets no adapter or listeners.
		if(temp.size() == 0) 
			Toast.makeText(getApplicationContext(), R.string.list_empty, Toast.LENGTH_SHORT).show();
		else {
			listv = (ListView) findViewById(R.id.listViewOutbox);
			genList(temp);
			
			listv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					
					try {
						JSONObject item =  list.getJSONObject(position);

						Intent myIntent;
						// Type 11 reopens in the meet screen, 12 in the vote screen, and any other
						// type, such as 13, in the message screen.
						switch (item.getInt("db_type")) { 
							case 11: myIntent = new Intent(view.getContext(), MeetActivity.class); break;
							case 12: myIntent = new Intent(view.getContext(), VoteActivity.class); break;
							default: myIntent = new Intent(view.getContext(), MessageActivity.class);
						}
						
						myIntent.putExtra("message",item.getString("db_message"));
						// getString turns the stored integers into text, so id 7 becomes "7". The
						// target screens parse it back or compare it with "0".
						myIntent.putExtra("rid",item.getString("db_rid"));
						myIntent.putExtra("id",item.getString("db_id"));
						// The target screens treat a non-zero pid as a stored answer and show the
						// parent row's text read-only.
						myIntent.putExtra("pid",item.getString("db_pid"));
						myIntent.putExtra("img",item.getString("db_image"));
						myIntent.putExtra("fb",item.getString("db_fb"));
						myIntent.putExtra("btn",item.getString("db_btn"));
						startActivity(myIntent);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			});
			
			listv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
		      @Override
		      public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) { 
		       	    
		          AlertDialog.Builder builder=new AlertDialog.Builder(OutboxActivity.this);
		          builder.setTitle(parent.getResources().getString(R.string.delete_title));
		          builder.setMessage(parent.getResources().getString(R.string.delete_text)); 
		          builder.setIcon(R.drawable.failure);                       
		          builder.setPositiveButton(OutboxActivity.this.getString(R.string.alert_yes),new DialogInterface.OnClickListener() {  
		              @Override
		              public void onClick(DialogInterface dialog, int which) {
	            	    try {
	            		    JSONObject item =  list.getJSONObject(position);
				    		DatabaseHandler db = new DatabaseHandler(OutboxActivity.this);
			            	SQLiteDatabase sql = db.getWritableDatabase();
			            	// The row is removed by its database id, not by its list position.
			            	sql.delete("messages","id = ?", new String[]{item.getString("db_id")});
			            	sql.close();
			            	
			        		// Re-querying after the delete and passing the result to genList
			        		// rebuilds both the array and the adapter, which keeps positions
			        		// aligned with the remaining rows.
			        		List<DBItems> temp = db.getWhereItems("type>10 order by id desc");
							    db.close();
								genList(temp);
								listv.invalidate();
	            	   } catch (JSONException e) {
				           e.printStackTrace();
			           }
	                  }
	               });
	              
	               builder.setNegativeButton(OutboxActivity.this.getString(R.string.alert_no),
	                  new DialogInterface.OnClickListener() {
	               @Override
	               public void onClick(DialogInterface dialog, int which) {
	            	   // nothing to do
	                  }
	               });

	               AlertDialog alert = builder.create();
	               alert.show();
	              
	          	   // Returning true consumes the long press, so no plain click is delivered as
	          	   // well.
	          	   return true;
		      }
			});
		}
		db.close();
	}
}
