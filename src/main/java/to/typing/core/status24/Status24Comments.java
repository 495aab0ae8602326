/*
 * Represents one comment on a status and stores it through a content provider in the
 * statusvqcomments table. Instances are built from parsed values through the constructors or from
 * a query row through loadFromCursor. getContentValues turns them back into columns for save,
 * which looks the comment up by comment id, status id, status jid and commenter jid and then
 * inserts or updates. The static onCreate and onUpgrade build the table on a raw SQLiteDatabase,
 * and the class reports a notification type and creation time through the Status24Manager
 * interface.
 */
package to.typing.core.status24;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.util.ArrayList;

import to.typing.Log;
import to.typing.content_providers.Status24Manager;
import to.typing.content_providers.contracts.Status24CommentsContract;

public class Status24Comments implements Status24Manager.Status24NotificationProcessingInterface {

    private static final String TAG = "Status24Comments";

    // Id from the database
    private long mId;

    // Id from the comment
    private long mIdComment;

    // Id from the status
    private long mStatusId;

    // Jid from the status
    private String mStatusJid;

    // Jid from the status comment
    private String mJid;

    // CreatedAt time
    private long mCreatedAt;

    // Comment from the status
    private String mComment;

    // Version of the object
    private String mVersion;

    /**
     * Set only by the six-argument constructor or setDeleted; it is not part of getContentValues,
     * so it is never written to the table, and loadFromCursor leaves it false.
     */
    private boolean mDeleted;
    /**
     * Defaults to the comment type, so an instance reports itself as a comment unless
     * setNotificationType changes it.
     */
    private Status24Manager.Status24NotificationType notificationType = Status24Manager.Status24NotificationType.STATUS24_NOTIFICATION_TYPE_COMMENT;

    public Status24Comments() {
    }

    /**
     * Sets only the comment's own fields. mStatusId and mStatusJid stay at 0 and null until their
     * setters run, and save, delete and equals all use them.
     */
    public Status24Comments(long mIdComment, String mJid, long mCreatedAt, String mComment, String mVersion) {
        this.mIdComment = mIdComment;
        this.mJid = mJid;
        this.mCreatedAt = mCreatedAt;
        this.mComment = mComment;
        this.mVersion = mVersion;
    }

    public Status24Comments(long mIdComment, String mJid, long mCreatedAt, String mComment, String mVersion, boolean to_delete) {
        this.mIdComment = mIdComment;
        this.mJid = mJid;
        this.mCreatedAt = mCreatedAt;
        this.mComment = mComment;
        this.mVersion = mVersion;
        this.mDeleted = to_delete;
    }

    @Override
    public void setNotificationType(Status24Manager.Status24NotificationType nt) {
        notificationType = nt;
    }

    @Override
    public Status24Manager.Status24NotificationType getNotificationType() {
        return notificationType;
    }

    public long getIdComment() {
        return mIdComment;
    }

    public void setIdComment(long mIdComment) {
        this.mIdComment = mIdComment;
    }

    public long getStatusId() {
        return mStatusId;
    }

    public void setStatusId(long mStatusId) {
        this.mStatusId = mStatusId;
    }

    public String getStatusJid() {
        return mStatusJid;
    }

    public void setStatusJid(String mStatusJid) {
        this.mStatusJid = mStatusJid;
    }

    public String getJid() {
        return mJid;
    }

    public void setJid(String mJid) {
        this.mJid = mJid;
    }

    @Override
    public long getCreatedAt() {
        return mCreatedAt;
    }

    public void setCreatedAt(long mCreatedAt) {
        this.mCreatedAt = mCreatedAt;
    }

    public String getComment() {
        return mComment;
    }

    public void setComment(String mComment) {
        this.mComment = mComment;
    }

    public String getVersion() {
        return mVersion;
    }

    public void setVersion(String mVersion) {
        this.mVersion = mVersion;
    }

    public long getId() {
        return mId;
    }

    public void setId(long mId) {
        this.mId = mId;
    }

    public boolean isToDelete() {
        return mDeleted;
    }
    public void setDeleted(boolean newDeleteStatus) {
        mDeleted = newDeleteStatus;
    }

    /**
     * Two comments are equal when comment id, status id, status jid and commenter jid all match.
     * Database id, text, time, version and the delete flag are ignored, so a freshly parsed object
     * equals its stored copy.
     */
    @Override
    public boolean equals(Object object) {
        boolean sameSame = false;

        if (object == this) {
            sameSame = true;
        } else if (!(object instanceof Status24Comments)) {
            sameSame = false;
        } else {
            Status24Comments newObject = (Status24Comments) object;
            if (newObject.getIdComment() == this.getIdComment() &&
                    newObject.getStatusId() == this.getStatusId() &&
                    newObject.getStatusJid().equals(this.getStatusJid()) &&
                    newObject.getJid().equals(this.getJid())) {
                sameSame = true;
            }
        }
        return sameSame;
    }

    @Override
    public int hashCode() {
        // Folds each long into an int by XORing its high and low halves, then combines the same
        // four fields that equals uses with the factor 31, so equal objects hash alike. For
        // example, comment id 5, status id 2 and both jids null give 5, then 31*5+2 = 157, then
        // 157*31 = 4867, then 4867*31 = 150877.
        int result = (int) (mIdComment ^ (mIdComment >>> 32));
        result = 31 * result + (int) (mStatusId ^ (mStatusId >>> 32));
        result = 31 * result + (mStatusJid != null ? mStatusJid.hashCode() : 0);
        result = 31 * result + (mJid != null ? mJid.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        String myReturn = "The comment values are: " +
                "CommentID=" + this.getIdComment() +
                " StatusID=" + this.getStatusId() +
                " StatusJID=" + this.getStatusJid() +
                " CommentJid=" + this.getJid() +
                " CreatedAt=" + this.getCreatedAt() +
                " COMMENT=" + this.getComment() +
                " VERSION=" + this.getVersion() +
                " DatabaseId=" + this.getId();

        return myReturn;
    }

    /*
    DATABASE STUFF
     */
    private static final String STATUS24COMMENTS_CREATE_TABLE =
            "create table if not exists statusvqcomments" +
                    "(_id integer primary key autoincrement," +
                    "comment_id long not null," +
                    "status_id long not null," +
                    "status_jid string not null," +
                    "comment_jid string not null," +
                    "created_at long not null," +
                    "comment string not null," +
                    "version string not null);";


    /**
     * Uses create table if not exists, so calling it on a database that already has the table
     * leaves that table and its rows unchanged.
     */
    public static void onCreate(SQLiteDatabase database) {
        Log.d(TAG, "Creating table comments");
        database.execSQL(STATUS24COMMENTS_CREATE_TABLE);
    }

    public static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        // A database older than version 7 loses its comments, because the table is dropped and
        // rebuilt empty. From version 7 on, the table is kept as it is and only a log line is
        // written.
        if (oldVersion < 7) {
            Log.w(TAG, "Upgrading database from version " + oldVersion + " to "
                    + newVersion + ", which will destroy all old data");
            database.execSQL("DROP TABLE IF EXISTS statusvqcomments");
            onCreate(database);
        } else {
            if (oldVersion < 2 && 2 <= newVersion) {
                onCreate(database);
            }
            Log.d(TAG, "Nothing to upgrade in database yet");
        }
    }

    /**
     * Leaves out _id so that the insert lets the table's autoincrement key assign it. The delete
     * flag and the notification type are also left out and live only in memory.
     */
    public ContentValues getContentValues() {
        ContentValues initialValues = new ContentValues();
        initialValues.put("comment_id", this.getIdComment());
        initialValues.put("status_id", this.getStatusId());
        initialValues.put("status_jid", this.getStatusJid());
        initialValues.put("comment_jid", this.getJid());
        initialValues.put("created_at", this.getCreatedAt());
        initialValues.put("comment", this.getComment());
        initialValues.put("version", this.getVersion());
        return initialValues;
    }

    /**
     * Reads the row the cursor is currently on, so the caller must position the cursor first. The
     * cursor must include all eight columns, because the indexes are looked up by name. The delete
     * flag and the notification type keep their defaults.
     */
    public static Status24Comments loadFromCursor(Cursor cursor) {
        Status24Comments statusComments = new Status24Comments();
        int idx_id = cursor.getColumnIndex("_id");
        int idx_id_comment = cursor.getColumnIndex("comment_id");
        int idx_id_status = cursor.getColumnIndex("status_id");
        int idx_status_jid = cursor.getColumnIndex("status_jid");
        int idx_comment_jid = cursor.getColumnIndex("comment_jid");
        int idx_created_at = cursor.getColumnIndex("created_at");
        int idx_comment = cursor.getColumnIndex("comment");
        int idx_version = cursor.getColumnIndex("version");

        statusComments.setId(cursor.getLong(idx_id));
        statusComments.setIdComment(cursor.getLong(idx_id_comment));
        statusComments.setStatusId(cursor.getLong(idx_id_status));
        statusComments.setStatusJid(cursor.getString(idx_status_jid));
        statusComments.setJid(cursor.getString(idx_comment_jid));
        statusComments.setCreatedAt(cursor.getLong(idx_created_at));
        statusComments.setComment(cursor.getString(idx_comment));
        statusComments.setVersion(cursor.getString(idx_version));

        return statusComments;
    }


    /**
     * Same as save with overwriting allowed, so an existing matching row is updated with the
     * current values.
     */
    public boolean save(ContentResolver resolver) {
        return save(resolver, true);
    }

    /**
     * Synchronized on this object, so calls on the same instance cannot interleave the lookup and
     * the write. Returns true after an insert or an allowed update. Returns false without writing
     * when the row exists and overwriting is off, or when the lookup matches more than one row.
     */
    public synchronized boolean save(ContentResolver resolver, boolean allowOverwrite) {
        // Look up this comment in the database
        Cursor c = resolver.query(Status24CommentsContract.CONTENT_URI,
                null,
                "comment_id=? and " +
                        "status_id=? and " +
                        "status_jid=? and " +
                        "comment_jid=?",
                new String[]{
                        String.valueOf(this.getIdComment()),
                        String.valueOf(this.getStatusId()),
                        this.getStatusJid(),
                        this.getJid()
                }, null);
        int count = c.getCount();
        c.close();
        Boolean ret = false;

        ContentValues values = this.getContentValues();
        if (count == 0) {
            Uri uri = resolver.insert(Status24CommentsContract.CONTENT_URI, values);
            // The last path segment of the URI returned by the provider is parsed as a long and
            // kept as the database id, so getId refers to the new row.
            this.setId(Long.parseLong(uri.getLastPathSegment()));
            ret = true;
        } else if (count == 1) {
            if (allowOverwrite) {
                // Matches on the same four columns as the lookup, so the row just found is
                // updated; _id is not in the values and keeps its stored value.
                resolver.update(Status24CommentsContract.CONTENT_URI,
                        this.getContentValues(),
                        "comment_id =? AND " +
                                "status_id=? AND " +
                                "status_jid =? AND " +
                                "comment_jid =?",
                        new String[]{
                                String.valueOf(this.getIdComment()),
                                String.valueOf(this.getStatusId()),
                                this.getStatusJid(),
                                this.getJid()
                        });
                ret = true;
            } else {
                Log.d(TAG, "Comment already found, not saving");
            }
        }

        return ret;
    }

    /**
     * Returns every comment written by the given jid across all statuses, or an empty list when
     * there are none. Each element is built by loadFromCursor with all columns available, because
     * the projection is null.
     */
    public static ArrayList<Status24Comments> getAllCommentsFromJid(final ContentResolver resolver,
                                                                    final String jid) {

        ArrayList<Status24Comments> commentsList = new ArrayList<Status24Comments>();

        // Get the current comments from this jid
        Cursor c = resolver.query(Status24CommentsContract.CONTENT_URI,
                null,
                "comment_jid=?",
                new String[]{
                        jid
                }, null);
        int count = c.getCount();
        if (count > 0) {

            // A fresh cursor starts before the first row, so moveToNext visits each row exactly
            // once, beginning with the first.
            while (c.moveToNext()) {
                Status24Comments statusComment = Status24Comments.loadFromCursor(c);
                commentsList.add(statusComment);
            }
        }
        c.close();

        return commentsList;
    }

    /**
     * Matches status id, status jid and comment id but not the commenter jid, so every stored row
     * with those three values is removed. Returns the number of deleted rows as reported by the
     * provider.
     */
    public int delete(ContentResolver resolver) {
        int result = 0;

        result = resolver.delete(Status24CommentsContract.CONTENT_URI,
                "status_id=? AND " +
                        "status_jid=? AND " +
                        "comment_id=?",
                new String[]{
                        String.valueOf(this.getStatusId()),
                        this.getStatusJid(),
                        String.valueOf(this.getIdComment())
                });

        return result;
    }
}
