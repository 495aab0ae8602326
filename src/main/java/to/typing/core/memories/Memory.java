/*
 * Represents one stored media memory (image, video or music video) with its URL, thumbnail, users
 * and source screen, and maps it to and from rows of a "memories" SQLite table reached through a
 * content provider. onCreate and onUpgrade manage the table, getContentValues and loadFromCursor
 * convert between fields and columns, and save or delete write through a ContentResolver keyed on
 * the memory_id column. Equality and hashing use the same four fields, so two memories with
 * different ids or dates can still compare equal.
 */
package to.typing.core.memories;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.util.Arrays;

import to.typing.Log;
import to.typing.content_providers.contracts.MemoriesContract;
import to.typing.util.Utils;

public class Memory {
	
	/**
	 * The memory_id column holds the value of id, the textmemory column holds text, and _id is the
	 * table's own autoincrement key, separate from memory_id.
	 */
	private static final String MEMORY_CREATE_TABLE = "create table if not exists memories(_id integer primary key autoincrement, memory_id long not null,url string not null,thumburl string not null,type string not null,originuser string not null,extra string ,destinationuser string ,textmemory string ,sourceui string ,date long not null);";
	/**
	 * Values stored in the type column; isImage, isVideo and isMusicVideo compare against them
	 * exactly, so case matters.
	 */
	public static final String TYPE_IMAGE = "i";
	public static final String TYPE_VIDEO = "v";
	public static final String TYPE_MUSIC_VIDEO = "mv";
	/**
	 * Values stored in the sourceui column and tested by isFromChat, isFromPing and
	 * isFromStatus24.
	 */
	public static final String SOURCE_CHAT = "C";
	public static final String SOURCE_PING = "P";
	public static final String SOURCE_STATUS24 = "S";
	
	private static final String TAG = Memory.class.getName();
	
	public String id = null;
	public String url = null;
	public String thumbUrl = null;
	public String type = null;
	public String originUser = null;
	public String extra = null;
	public String destinationUser = null;
	public String text = null;
	public String sourceUI = null;
	public long date;
	
	@Override
	public boolean equals(Object o) {
		// Equality uses url, type, origin user and destination user only; id, thumbnail, extra,
		// text, source and date are ignored, and TextUtils.equals treats two nulls as equal.
		boolean ret = true;
		if(this == o) {
			return ret;
		} else if(!(o instanceof Memory)) {
			ret = false;
		} else if(!TextUtils.equals(((Memory)o).getUrl(), this.getUrl()) 
				|| !TextUtils.equals(((Memory)o).getType(), this.getType()) 
				|| !TextUtils.equals(((Memory)o).getOriginUser(), this.getOriginUser()) 
				|| !TextUtils.equals(((Memory)o).getDestinationUser(), this.getDestinationUser())) {
			ret = false;
		}
		
		return ret;
	}
	
	@Override
	public int hashCode() {
		// Hashes exactly the four fields that equals compares, keeping equal memories in the same
		// hash bucket.
		return Arrays.hashCode(new Object[] {this.getUrl(), this.getType(), this.getOriginUser(), this.getDestinationUser()});
	}
	
	@Override
	public String toString() {
		return "Memory information "
				+ "id:" + this.getId()
				+ " url:" + this.getUrl()
				+ " thumbUrl:" + this.getThumbUrl()
				+ " type:" +  this.getType()
				+ " originUser:" + this.getOriginUser()
				+ " extra:" + this.getExtra()
				+ " destinationUser:" + this.getDestinationUser()
				+ " text:" + this.getText()
				+ " sourceUI:" + this.getSourceUI();
	}
	
	public static void onCreate(SQLiteDatabase db) {
		db.execSQL(MEMORY_CREATE_TABLE);
	}
	
	public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Any upgrade from a version below 7 drops the table with all its rows and recreates it
		// empty; later versions leave the table untouched.
		if (oldVersion < 7) {
		      Log.w(TAG, "Upgrading database from version " + oldVersion + " to "
			          + newVersion + ", which will destroy all old data");
		      db.execSQL("DROP TABLE IF EXISTS memories");
		      onCreate(db);
		} else {
	      Log.d(TAG, "Nothing to upgrade in database yet");
		}
		
	}

	/**
	 * Keys must match the column names in MEMORY_CREATE_TABLE; the thumbnail is written through
	 * getThumbUrl, so the stored value is the Utils.convertUrl result rather than the raw field.
	 */
	public ContentValues getContentValues() {
		ContentValues v = new ContentValues();
		
		v.put("memory_id", this.getId());
		v.put("url", this.getUrl());
		v.put("thumburl", this.getThumbUrl());
		v.put("type", this.getType());
		v.put("originuser", this.getOriginUser());
		v.put("extra", this.getExtra());
		v.put("destinationuser", this.getDestinationUser());
		v.put("textmemory", this.getText());
		v.put("sourceui", this.getSourceUI());
		v.put("date", this.getDate());
		
		return v;
	}
	
	/**
	 * Reads the current row only and does not move the cursor; the ContentResolver argument is not
	 * used.
	 */
	public static Memory loadFromCursor(Cursor c, ContentResolver contentResolver){
		int idx_memory_id = c.getColumnIndex("memory_id");
		int idx_url = c.getColumnIndex("url");
		int idx_thumbUrl = c.getColumnIndex("thumburl");
		int idx_type = c.getColumnIndex("type");
		int idx_origin = c.getColumnIndex("originuser");
		int idx_extra = c.getColumnIndex("extra");
		int idx_destinationuser = c.getColumnIndex("destinationuser");
		int idx_text = c.getColumnIndex("textmemory");
		int idx_sourceui = c.getColumnIndex("sourceui");
		int idx_date = c.getColumnIndex("date");
		
		Memory s = new Memory();
		
		s.setId(c.getString(idx_memory_id));
		s.setUrl(c.getString(idx_url));
		s.setThumbUrl(c.getString(idx_thumbUrl));
		s.setType(c.getString(idx_type));
		s.setOriginUser(c.getString(idx_origin));
		s.setExtra(c.getString(idx_extra));
		s.setDestinationUser(c.getString(idx_destinationuser));
		s.setText(c.getString(idx_text));
		s.setSourceUI(c.getString(idx_sourceui));
		s.setDate(c.getLong(idx_date));
		
		return s;
	}
	
	public void save(ContentResolver contentResolver){
	  // Defaults to updating an existing row with the same memory id.
	  save(contentResolver, true);
	}
	
	/**
	 * Inserts the memory when no row has its memory id; an existing row is updated when update is
	 * true.
	 */
	public synchronized void save(ContentResolver contentResolver, boolean update) {
    // Looks for an existing row by memory_id.
    Cursor cursor = contentResolver.query(MemoriesContract.CONTENT_URI,
                                          null,
                                          "memory_id=?",
                                          new String[] {getId()},
                                          null);
    // Only the row count matters here; the cursor is closed before any write is made.
    int count = cursor.getCount();
    
    cursor.close();
    
    ContentValues v = getContentValues();
    // With update false an existing row is left unchanged, so the call only ever inserts new
    // memories.
    if (count == 0)
    {
      contentResolver.insert(MemoriesContract.CONTENT_URI, v);
	  }
    else if (update)
    {
      contentResolver.update(MemoriesContract.CONTENT_URI, v, "memory_id=?", new String[] {getId()});
    }
		
	}
	
	public String getText() {
		return this.text;
	}
	
	public void setText(String s) {
		this.text = s;
	}
	
	public String getSourceUI() {
		return this.sourceUI;
	}
	
	public void setSourceUI(String s) {
		this.sourceUI = s;
	}
	
	public long getDate() {
		return this.date;
	}
	
	public void setDate(long d) {
		this.date = d;
	}
	
	public String getId() {
		return this.id;
	}
	
	public void setId(String id) {
		this.id = id;
	}
	
	public String getUrl() {
		return this.url;
	}
	
	public void setUrl(String url) {
		this.url = url;
	}
	
	public String getType() {
		return this.type;
	}
	
	public void setType(String type) {
		this.type = type;
	}
	
	public String getOriginUser() {
		return this.originUser;
	}
	
	public void setOriginUser(String originUser) {
		this.originUser = originUser;
	}
	
	public String getExtra() {
		return this.extra;
	}
	
	public void setExtra(String extra) {
		this.extra = extra;
	}
	
	public String getDestinationUser() {
		return this.destinationUser;
	}
	
	public void setDestinationUser(String destinationUser) {
		this.destinationUser = destinationUser;
	}
	
	public void setThumbUrl(String thumbUrl) {
		this.thumbUrl = thumbUrl;
	}
	
	public String getThumbUrl() {
		// Returns the converted form of the stored thumbnail, not the raw value passed to
		// setThumbUrl.
		return Utils.convertUrl(this.thumbUrl);
	}
	
	public boolean isImage() {
		return TYPE_IMAGE.equals(this.type);
	}
	
	public boolean isVideo() {
		return TYPE_VIDEO.equals(this.type);
	}
	
	public boolean isMusicVideo() {
		return TYPE_MUSIC_VIDEO.equals(this.type);
	}
	
	public boolean isFromChat() {
		return SOURCE_CHAT.equals(this.sourceUI);
	}
	
	public boolean isFromPing() {
		return SOURCE_PING.equals(this.sourceUI);
	}
	
	public boolean isFromStatus24() {
		return SOURCE_STATUS24.equals(this.sourceUI);
	}
	
	public void delete(ContentResolver contentResolver) {     
	  // String.valueOf turns a null id into the text "null", which is then used as the memory_id
	  // selection argument.
	  String id = String.valueOf(this.getId()); 
	  Log.d(TAG, "Deleting Memory" + id);
	  contentResolver.delete(MemoriesContract.CONTENT_URI,
	          "memory_id=?",
	          new String[] {id});
	}

  /**
   * Deletes by the given id and ignores this memory's own id.
   */
  public void delete(ContentResolver cr, String id) {     
    Log.d(TAG, "Deleting Memory" + id);
    cr.delete(MemoriesContract.CONTENT_URI,
            "memory_id=?",
            new String[] {id});
  }

}
