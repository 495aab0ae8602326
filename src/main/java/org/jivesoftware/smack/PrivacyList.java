/*
 * Models a named privacy list with active and default flags, a version and its PrivacyItem
 * entries, and stores it in local SQLite. The list row lives in privacy_list, while its items live
 * in privacy_item and are linked by list name, not by row id. save writes the row and then
 * replaces every item row under the list's name. loadPrivacyLists rebuilds each list and its items
 * from both tables.
 */
package org.jivesoftware.smack;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.packet.PrivacyItem;

import to.typing.App;
import to.typing.Log;

public class PrivacyList {

	private static String TAG = PrivacyList.class.getSimpleName();
	
	private boolean isActiveList;


	private boolean isDefaultList;

	private List<PrivacyItem> items;

	private String listName;

	private String listVersion = "";
	
	/**
	 * The form Smack's PrivacyListManager builds lists with; such a list has no version.
	 */
	public PrivacyList(boolean isActiveList, boolean isDefaultList, String listName, List<PrivacyItem> privacyItems) {
		// This form stores null as the version, replacing the empty-string field default.
		this(isActiveList, isDefaultList, listName, privacyItems, null);
	}

	public PrivacyList(boolean isActiveList, boolean isDefaultList, String listName, List<PrivacyItem> privacyItems, String listVersion) {
		super();
		this.isActiveList = isActiveList;
		this.isDefaultList = isDefaultList;
		this.listName = listName;
		// The caller's list is kept by reference, so later changes to it are seen here and by
		// saveItems.
		this.items = privacyItems;
		this.listVersion  = listVersion;
	}

	public boolean isActiveList() {
		return isActiveList;
	}

	public boolean isDefaultList() {
		return isDefaultList;
	}

	public List<PrivacyItem> getItems() {
		return items;
	}

	public void setItems(List<PrivacyItem> items) {
		this.items = items;
	}

	public String getListVersion() {
		return listVersion;
	}

	public void setListVersion(String listVersion) {
		this.listVersion = listVersion;
	}

	public String getListName() {
		return listName;
	}

	public void setListName(String listName) {
		this.listName = listName;
	}
	
	@Override
	public String toString(){
		return listName;
	}
	
	/**
	 * Database logic below
	 */
	
	// Database fields
	private long row_id = -1L;
	public static final String TABLE_NAME = "privacy_list";
    public static final String COL_IS_ACTIVE_LIST = "is_active";
    public static final String COL_IS_DEFAULT_LIST = "is_default";
    public static final String COL_LIST_NAME = "name";
    public static final String COL_LIST_VERSION = "version";
    public static final String COLUMN_ID = "_id";
    
	private static final String DATABASE_CREATE = "create table if not exists "
		      + TABLE_NAME + "("
		      + COLUMN_ID + " integer primary key autoincrement, "
		      + COL_IS_ACTIVE_LIST + " boolean,"
		      + COL_IS_DEFAULT_LIST + " boolean,"
		      + COL_LIST_NAME + " text not null,"
		      + COL_LIST_VERSION + " text"
		      + ");";
	
	public static void onCreate(SQLiteDatabase database) {
		database.execSQL(DATABASE_CREATE);
	}
	
	/**
	 * Apart from logging, the version numbers are ignored: any upgrade drops privacy_list with all
	 * saved lists and recreates it empty. privacy_item is not touched here.
	 */
	public static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
	    Log.w(TAG, "Upgrading database from version " + oldVersion + " to "
	        + newVersion + ", which will destroy all old data");
	    database.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
	    onCreate(database);
	}
	
	/**
	 * Saves this privacy list to the database, if it has already been saved then this will update
	 * the existing row if it doesn't exist it will be created.
	 * @throws Exception 
	 */
	public void save() throws Exception {
		
		SQLiteDatabase database = App.getInstance().getSQLiteDatabase();
		
		ContentValues values = new ContentValues();
		values.put(PrivacyList.COL_IS_ACTIVE_LIST,this.isActiveList());
		values.put(PrivacyList.COL_IS_DEFAULT_LIST,this.isDefaultList());
		values.put(PrivacyList.COL_LIST_NAME,this.getListName());
		values.put(PrivacyList.COL_LIST_VERSION,this.getListVersion());
		
		// A row_id of -1 means this object has not been inserted yet; loadPrivacyLists sets it for
		// loaded lists. insert returns -1 on failure, so the next save tries to insert again.
		if(row_id == -1){
			row_id = database.insert(TABLE_NAME, null, values);
		}
		else{
			// Updates by primary key. Any count other than 1 is only logged, and the items are
			// still rewritten afterwards.
			int num_rows_affected = database.update(PrivacyList.TABLE_NAME, values, PrivacyList.COLUMN_ID+"=?", new String[]{Long.toString(row_id)});
			if(num_rows_affected != 1)
				Log.e(TAG,"error updating privacy list:"+this.getListName()+" Table:"+PrivacyList.TABLE_NAME+" number of rows altered should be 1 but was:"+num_rows_affected);
			else
				Log.d(TAG,"updated privacy list:" + this.getListName());
		}
		
		saveItems(database,getListName());
	}
	
	/**
	 * Reads every privacy_list row and, for each one, queries privacy_item for rows with the same
	 * list name. Each PrivacyList it builds keeps its row id, so a later save updates instead of
	 * inserting. An empty table gives an empty result because isAfterLast is already true.
	 */
	public static ArrayList<PrivacyList> loadPrivacyLists(SQLiteDatabase database) throws Exception{

		Cursor listsCursor = database.query(PrivacyList.TABLE_NAME, null, null, null, null, null, null);
		
		int row_id_idx = listsCursor.getColumnIndex(PrivacyList.COLUMN_ID);
		int is_active_idx = listsCursor.getColumnIndex(PrivacyList.COL_IS_ACTIVE_LIST);
		int is_default_idx = listsCursor.getColumnIndex(PrivacyList.COL_IS_DEFAULT_LIST);
		int list_name_idx = listsCursor.getColumnIndex(PrivacyList.COL_LIST_NAME);
		int list_version_idx = listsCursor.getColumnIndex(PrivacyList.COL_LIST_VERSION);
		
		ArrayList<PrivacyList> lists = new ArrayList<PrivacyList>();
		listsCursor.moveToFirst();
		while(!listsCursor.isAfterLast()){
			long row_id = listsCursor.getLong(row_id_idx);
			// Flags come back as integers, and any nonzero value counts as true.
			boolean is_active = listsCursor.getInt(is_active_idx) == 0? false:true;
			boolean is_default = listsCursor.getInt(is_default_idx) == 0? false:true;
			String list_name = listsCursor.getString(list_name_idx);
			String list_version = listsCursor.getString(list_version_idx);
			
			// Now load the items
			Cursor itemsCursor = database.query("privacy_item", null, "list_name=?", new String[]{list_name},null,null,null);
			itemsCursor.moveToFirst();
			
			ArrayList<PrivacyItem> privacyItems = new ArrayList<PrivacyItem>();
			while(!itemsCursor.isAfterLast()){
				// loadFromCursor reads only the current row; this loop advances the cursor itself.
				PrivacyItem privacyItem = PrivacyItem.loadFromCursor(itemsCursor);
				privacyItems.add(privacyItem);
				itemsCursor.moveToNext();
			}
			
			PrivacyList privacyList = new PrivacyList(is_active, is_default, list_name, privacyItems,list_version);
			privacyList.row_id = row_id;
			lists.add(privacyList);
			
			// Each items cursor is closed before moving to the next list row.
			itemsCursor.close();
			listsCursor.moveToNext();
		}
		
		listsCursor.close();
		return lists;
	}
	
	private void saveItems(SQLiteDatabase database, String listName) throws Exception {
		// Lets just get rid of the old and create fresh, it's just easier this way
		int rows_deleted = database.delete("privacy_item", "list_name=?", new String[]{listName});
		Log.d(TAG,"deleted old privacy list total rows deleted: "+rows_deleted);
		// Now we just need to save each item individually
		for(PrivacyItem privacyItem : items){
			// If any item throws, the exception leaves save after the earlier items have already
			// been written.
			privacyItem.save(database, listName);
		}
	}
	
}
