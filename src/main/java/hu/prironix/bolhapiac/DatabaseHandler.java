/*
 * Stores received push messages in one SQLite table, messages, and gives the rest of the app
 * create, read, update and delete access to it. Every method opens the database through the
 * helper, runs one statement or query, and closes it again before returning, so a caller can keep
 * a DatabaseHandler across calls but never gets an open cursor back. Rows come back as DBItems
 * built from the nine columns in table order, and both the projection in getItem and the SELECT *
 * queries depend on that order. Rows are found by rid in getItem, by local id in updateItem and
 * deleteItem, and by parent in isSend.
 */
package hu.prironix.bolhapiac;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/*
 * Messages database handler class
 */
public class DatabaseHandler extends SQLiteOpenHelper {

	// Database Version
	private static final int DATABASE_VERSION = 1;
	/**
	 * Name of an earlier database that the constructor tries to remove every time it runs.
	 */
	private static final String DATABASE_OLD = "databaseManager";
	
	// Tables name
	private static final String TABLENAME = "messages";

	// Table columns names
	private static final String KEY_ID = "id";
	/**
	 * Remote id of the message; getItem and lastPush work with this column, while id stays the
	 * local key.
	 */
	private static final String KEY_RID = "rid";
	private static final String KEY_TYPE = "type";
	private static final String KEY_MESSAGE = "message";
	private static final String KEY_TIME = "time";
	/**
	 * Id of the message this row belongs to; isSend checks whether any row points at a given value
	 * here.
	 */
	private static final String KEY_PARENT = "parent";
	private static final String KEY_IMAGE = "img";
	private static final String KEY_FACEBOOK = "fb";
	private static final String KEY_BUTTON = "btn";

	
	public DatabaseHandler(Context context) {
		// The helper creates or upgrades the database lazily, on the first getWritableDatabase or
		// getReadableDatabase call, not here. The cleanup below deletes the old database, and only
		// when that deletion succeeds does it also delete a private file named like the current
		// database, so after the first run both calls find nothing.
		super(context, CommonUtilities.DATABASE_NAME, null, DATABASE_VERSION);
		//delete deprecated database files
		if (context.deleteDatabase(DATABASE_OLD)) context.deleteFile(CommonUtilities.DATABASE_NAME);
	}

	
	@Override
	public void onCreate(SQLiteDatabase db) {
		// IF NOT EXISTS lets MainActivity call this method directly on every launch without
		// failing once the table exists.
		String CREATE_MESSAGES_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLENAME + "("
				+ KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ KEY_RID + " INTEGER,"
        + KEY_TYPE + " INTEGER,"
        + KEY_MESSAGE + " TEXT,"
				+ KEY_TIME + " INTEGER,"
				+ KEY_PARENT + " INTEGER,"
				+ KEY_IMAGE + " TEXT,"
				+ KEY_FACEBOOK + " TEXT,"
				+ KEY_BUTTON + " TEXT"
        + ")";

		db.execSQL(CREATE_MESSAGES_TABLE);
	}

	// Upgrading database
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Drop older table if existed
		db.execSQL("DROP TABLE IF EXISTS " + TABLENAME);

		// Create tables again
		onCreate(db);
	}

  
  /**
   * All CRUD (Create, Read, Update, Delete) Operations
   */

  // Adding new item
  void addItems(DBItems item) {
    // Id is left out of the values, so AUTOINCREMENT assigns a key higher than any used before;
    // lastPush relies on this to find the newest row.
    SQLiteDatabase db = this.getWritableDatabase();

    ContentValues values = new ContentValues();
    values.put(KEY_RID, item.getRID()); 
    values.put(KEY_TYPE, item.getType()); 
    values.put(KEY_MESSAGE, item.getMessage()); 
    values.put(KEY_TIME, item.getTime());
    values.put(KEY_PARENT, item.getParent());
    values.put(KEY_IMAGE, item.getImg());
    values.put(KEY_FACEBOOK, item.getFacebook());
    values.put(KEY_BUTTON, item.getButton());

    // Inserting Row
    db.insert(TABLENAME, null, values);
    // Closing here means the next call on this helper reopens the database.
    db.close(); // Closing database connection
  }

	
  // Getting a single item, or null when none has the given rid
  DBItems getItem(String id) {
    SQLiteDatabase db = this.getReadableDatabase();

    // The projection order fixes the indexes read below: 0 id, 1 rid, 2 type, 3 message, 4 time, 5
    // parent, 6 img, 7 fb, 8 btn. If several rows share the rid, only the first one the query
    // returns is used.
    Cursor cursor = db.query(TABLENAME, new String[] { KEY_ID,
    		KEY_RID, KEY_TYPE, KEY_MESSAGE, KEY_TIME, KEY_PARENT, KEY_IMAGE, KEY_FACEBOOK, KEY_BUTTON }, KEY_RID + "=?",
            new String[] { id }, null, null, null, null);
    // An empty cursor means no row has this rid; both handles are closed before returning null.
    if (!cursor.moveToFirst()) {
      cursor.close();
      db.close();
      return null;
    }

    // Integer columns are read as strings and parsed, so they must hold non-null whole numbers; a
    // NULL there makes parseInt throw NumberFormatException.
    DBItems item = new DBItems(Integer.parseInt(cursor.getString(0)), Integer.parseInt(cursor.getString(1)), Integer.parseInt(cursor.getString(2)),
    		cursor.getString(3), Integer.parseInt(cursor.getString(4)), Integer.parseInt(cursor.getString(5)), 
    		cursor.getString(6), cursor.getString(7), cursor.getString(8));

		cursor.close();
    db.close();
    
    // return saved item
    return item;
  }
  
  
  // Getting All Items
  public List<DBItems> getAllItems() {
    List<DBItems> itemList = new ArrayList<DBItems>();
    // SELECT * returns columns in creation order, the same order as the projection in getItem, so
    // the indexes below match.
    String selectQuery = "SELECT * FROM " + TABLENAME;

    SQLiteDatabase db = this.getWritableDatabase();
    Cursor cursor = db.rawQuery(selectQuery, null);

    // moveToFirst returns false on an empty table, leaving the list empty instead of reading from
    // a cursor with no row.
    if (cursor.moveToFirst()) {
      do {
      	DBItems item = new DBItems();
        item.setID(Integer.parseInt(cursor.getString(0)));
        item.setRID(Integer.parseInt(cursor.getString(1)));
        item.setType(Integer.parseInt(cursor.getString(2)));
        item.setMessage(cursor.getString(3));
        item.setTime(Integer.parseInt(cursor.getString(4)));
        item.setParent(Integer.parseInt(cursor.getString(5)));
        item.setImg(cursor.getString(6));
        item.setFacebook(cursor.getString(7));
        item.setButton(cursor.getString(8));        
        // Adding item to list
        itemList.add(item);
      } while (cursor.moveToNext());
    }

		cursor.close();
    db.close();
    
    // return item list
    return itemList;
  }

  
  // Getting Items
  public List<DBItems> getWhereItems(String where) {
    List<DBItems> itemList = new ArrayList<DBItems>();
    // The argument is pasted after WHERE as raw SQL, so it may carry its own ORDER BY;
    // InboxActivity passes "type<10 order by id desc".
    String selectQuery = "SELECT * FROM " + TABLENAME + " where "+where;

    SQLiteDatabase db = this.getWritableDatabase();
    Cursor cursor = db.rawQuery(selectQuery, null);

    // Looping through all rows and adding to list
    if (cursor.moveToFirst()) {
      do {
      	DBItems item = new DBItems();
        item.setID(Integer.parseInt(cursor.getString(0)));
        item.setRID(Integer.parseInt(cursor.getString(1)));
        item.setType(Integer.parseInt(cursor.getString(2)));
        item.setMessage(cursor.getString(3));
        item.setTime(Integer.parseInt(cursor.getString(4)));
        item.setParent(Integer.parseInt(cursor.getString(5)));
        item.setImg(cursor.getString(6));
        item.setFacebook(cursor.getString(7));
        item.setButton(cursor.getString(8));        
        // Adding item to list
        itemList.add(item);
      } while (cursor.moveToNext());
    }

		cursor.close();
    db.close();
    
    // return item list
    return itemList;
  }
  
  
  // Updating single item
  public int updateItem(DBItems item) {
    // Every column except id is overwritten from the item, and the row is matched by its local id,
    // not by rid.
    SQLiteDatabase db = this.getWritableDatabase();

    ContentValues values = new ContentValues();
    values.put(KEY_RID, item.getRID()); 
    values.put(KEY_TYPE, item.getType()); 
    values.put(KEY_MESSAGE, item.getMessage()); 
    values.put(KEY_TIME, item.getTime());
    values.put(KEY_PARENT, item.getParent());
    values.put(KEY_IMAGE, item.getImg());
    values.put(KEY_FACEBOOK, item.getFacebook());
    values.put(KEY_BUTTON, item.getButton());

    // updating row
    int ret = db.update(TABLENAME, values, KEY_ID + " = ?",
        new String[] { String.valueOf(item.getID()) });
    db.close();
    // Number of rows changed: 1 when the id exists, 0 when it does not.
    return ret;
  }


  // Deleting single item
  public void deleteItem(DBItems item) {
    SQLiteDatabase db = this.getWritableDatabase();
    // Deleting an id that is not stored changes nothing.
    db.delete(TABLENAME, KEY_ID + " = ?",
        new String[] { String.valueOf(item.getID()) });
    db.close();
  }


  // Getting items Count
  public int getItemCount() {
    String countQuery = "SELECT  * FROM " + TABLENAME;
    SQLiteDatabase db = this.getReadableDatabase();
    // Counts by walking a full SELECT rather than using COUNT(*); the cursor's getCount gives the
    // number of rows.
    Cursor cursor = db.rawQuery(countQuery, null);
    int count = cursor.getCount();
		cursor.close();
    db.close();
    
		// return count
    return count;
  }
  

  // Check whether any item has the given parent
  public Boolean isSend(String id) {
    // True as soon as one row has parent equal to id; the bound parameter means "42" matches
    // parent 42.
    String countQuery = "SELECT * FROM " + TABLENAME + " WHERE parent=?";

    SQLiteDatabase db = this.getReadableDatabase();
    Cursor cursor = db.rawQuery(countQuery, new String[] { id });
    int count = cursor.getCount();
		cursor.close();
    db.close();
    if (count > 0) { 
      return true;
    } else { 
      return false; 
    }
  }

  // Select last RID
  public int lastPush() {
    // The highest local id is the most recently inserted row, so this yields the rid of the newest
    // stored message.
    String Query = "SELECT rid FROM " + TABLENAME + " order by id desc limit 1";

    SQLiteDatabase db = this.getReadableDatabase();
    Cursor cursor = db.rawQuery(Query, null);
    // Stays 0 on an empty table, and MainActivity then sends 0 to the server as the last known
    // rid.
    int rid=0;
    if (cursor.moveToFirst()) {
      rid=Integer.parseInt(cursor.getString(0));
    }

    cursor.close();
    db.close();

    // return last rid
    return rid;
  }

}
