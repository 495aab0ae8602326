/*
 * Represents one like on a status and keeps it in the statusvqlikes table through a content
 * provider. Values enter through the constructor and setters or from a query row via
 * loadFromCursor, and leave through getContentValues. save chooses between insert and update by
 * looking up like id, status id, status jid and liker jid. The static onCreate and onUpgrade
 * manage the table on a raw SQLiteDatabase, and the notification type and creation time are
 * exposed through the Status24Manager interface.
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
import to.typing.content_providers.contracts.Status24LikesContract;

public class Status24Likes implements Status24Manager.Status24NotificationProcessingInterface {

    // Constants
    private static final String TAG = Status24Likes.class.getSimpleName();

    // Id from the database
    private long mId = 0;

    // Id from this status Like
    private long mIdLike = 0;

    // Id from the status, to identify which likes is from
    private long mStatusId = 0;

    // Jid from the status like
    private String mStatusJid;

    // Like's jid
    private String mLikeJid;

    // When did the like happen
    private long mCreatedAt = 0;

    // Version of the object
    private String mVersion;

    /**
     * Kept only in memory: getContentValues does not write it, and loadFromCursor leaves it false.
     */
    private boolean mDeleted = false;

    /**
     * Defaults to the like type until setNotificationType changes it.
     */
    private Status24Manager.Status24NotificationType notificationType = Status24Manager.Status24NotificationType.STATUS24_NOTIFICATION_TYPE_LIKE;

    public Status24Likes() {
    }

    /**
     * Sets only the liker, time, version and delete flag. Like id and status id stay 0 and the
     * status jid stays null, so callers set them before save, delete or equals, all of which use
     * the status fields.
     */
    public Status24Likes(String mLikeJid, long mCreatedAt, String mVersion, boolean deleted) {
        this.mLikeJid = mLikeJid;
        this.mCreatedAt = mCreatedAt;
        this.mVersion = mVersion;
        this.mDeleted = deleted;
    }

    @Override
    public void setNotificationType(Status24Manager.Status24NotificationType nt) {
        notificationType = nt;
    }

    @Override
    public Status24Manager.Status24NotificationType getNotificationType() {
        return notificationType;
    }

    public long getId() {
        return mId;
    }

    public void setId(long mId) {
        this.mId = mId;
    }

    public long getIdLike() {
        return mIdLike;
    }

    public void setIdLike(long mIdLike) {
        this.mIdLike = mIdLike;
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

    public String getLikeJid() {
        return mLikeJid;
    }

    public void setLikeJid(String mLikeJid) {
        this.mLikeJid = mLikeJid;
    }

    @Override
    public long getCreatedAt() {
        return mCreatedAt;
    }

    public void setCreatedAt(long mCreatedAt) {
        this.mCreatedAt = mCreatedAt;
    }

    public String getVersion() {
        return mVersion;
    }

    public void setVersion(String mVersion) {
        this.mVersion = mVersion;
    }

    public boolean isToDelete() {
        return mDeleted;
    }

    public void setDeleted(boolean newDeleteStatus) {
        mDeleted = newDeleteStatus;
    }

    /**
     * A like is identified by status id, status jid and liker jid only, so two likes by the same
     * jid on the same status are equal even if their like ids differ. save, by contrast, also
     * matches on like id.
     */
    @Override
    public boolean equals(Object object) {
        boolean sameSame = false;

        if (object == this) {
            sameSame = true;
        } else if (!(object instanceof Status24Likes)) {
            sameSame = false;
        } else {
            Status24Likes newObject = (Status24Likes) object;
            if (newObject.getStatusId() == this.getStatusId() &&
                    newObject.getStatusJid().equals(this.getStatusJid()) &&
                    newObject.getLikeJid().equals(this.getLikeJid())) {
                sameSame = true;
            }
        }
        return sameSame;
    }

    @Override
    public int hashCode() {
        // Uses the three fields that equals compares, folding the long status id into an int by
        // XORing its halves. For example, status id 7 with both jids null gives 7, then 7*31 =
        // 217, then 217*31 = 6727.
        long statusId = this.getStatusId();
        int result = (int) (statusId ^ (statusId >>> 32));
        result = 31 * result + (this.getStatusJid() != null ? this.getStatusJid().hashCode() : 0);
        result = 31 * result + (this.getLikeJid() != null ? this.getLikeJid().hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        String myReturn = "The like values are: " +
                "LikeID=" + this.getIdLike() +
                " StatusID=" + this.getStatusId() +
                " StatusJID=" + this.getStatusJid() +
                " LikeJid=" + this.getLikeJid() +
                " CreatedAt=" + this.getCreatedAt() +
                " VERSION=" + this.getVersion() +
                " DatabaseId=" + this.getId();

        return myReturn;
    }



    /*
    DATABASE STUFF
     */

    // Database creation SQL statement
    private static final String STATUS24LIKES_CREATE_TABLE =
            "create table if not exists statusvqlikes" +
                    "(_id integer primary key autoincrement," +
                    "like_id long not null," +
                    "status_id long not null," +
                    "status_jid string not null," +
                    "like_jid string not null," +
                    "created_at long not null," +
                    "version string not null);";

    /**
     * Because the statement is create table if not exists, a repeated call leaves an existing
     * table and its rows alone.
     */
    public static void onCreate(SQLiteDatabase database) {
        Log.d(TAG, "Creating table likes");
        database.execSQL(STATUS24LIKES_CREATE_TABLE);
    }

    public static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        // Below version 7 the table is dropped and created again, so stored likes are lost. From
        // version 7 on, the table is left as it is and only a log line is written.
        if (oldVersion < 7) {
            Log.w(TAG, "Upgrading database from version " + oldVersion + " to "
                    + newVersion + ", which will destroy all old data");
            database.execSQL("DROP TABLE IF EXISTS statusvqlikes");
            onCreate(database);
        } else {
            if (oldVersion < 2 && 2 <= newVersion) {
                onCreate(database);
            }
            Log.d(TAG, "Nothing to upgrade in database yet");
        }
    }

    /**
     * _id is left out so that the table's autoincrement key assigns it on insert. The delete flag
     * and the notification type are not stored.
     */
    public ContentValues getContentValues() {
        ContentValues initialValues = new ContentValues();
        initialValues.put("like_id", this.getIdLike());
        initialValues.put("status_id", this.getStatusId());
        initialValues.put("status_jid", this.getStatusJid());
        initialValues.put("like_jid", this.getLikeJid());
        initialValues.put("created_at", this.getCreatedAt());
        initialValues.put("version", this.getVersion());

        return initialValues;
    }

    /**
     * Reads the cursor's current row, so the caller must position the cursor first, and the query
     * must return all seven columns under these names. The delete flag and the notification type
     * keep their defaults.
     */
    public static Status24Likes loadFromCursor(Cursor cursor) {
        Status24Likes likeComments = new Status24Likes();
        int idx_id = cursor.getColumnIndex("_id");
        int idx_id_like = cursor.getColumnIndex("like_id");
        int idx_id_status = cursor.getColumnIndex("status_id");
        int idx_status_jid = cursor.getColumnIndex("status_jid");
        int idx_like_jid = cursor.getColumnIndex("like_jid");
        int idx_created_at = cursor.getColumnIndex("created_at");
        int idx_version = cursor.getColumnIndex("version");

        likeComments.setId(cursor.getLong(idx_id));
        likeComments.setIdLike(cursor.getLong(idx_id_like));
        likeComments.setStatusId(cursor.getLong(idx_id_status));
        likeComments.setStatusJid(cursor.getString(idx_status_jid));
        likeComments.setLikeJid(cursor.getString(idx_like_jid));
        likeComments.setCreatedAt(cursor.getLong(idx_created_at));
        likeComments.setVersion(cursor.getString(idx_version));

        return likeComments;
    }

    /**
     * Overwriting is allowed, so a matching stored like is updated with the current values.
     */
    public boolean save(ContentResolver resolver) {
        return save(resolver, true);
    }

    /**
     * Synchronized on this object, so the lookup and the write that follows it run as one step for
     * calls on the same instance. Returns true after an insert or an allowed update. Returns false
     * without writing when a match exists and overwriting is off, or when more than one row
     * matches.
     */
    public synchronized boolean save(ContentResolver resolver, boolean allowOverwrite) {

        // Look up this like in the database
        Cursor c = resolver.query(Status24LikesContract.CONTENT_URI,
                null,
                "like_id=? and " +
                        "status_id=? and " +
                        "status_jid=? and " +
                        "like_jid=?",
                new String[]{
                        String.valueOf(this.getIdLike()),
                        String.valueOf(this.getStatusId()),
                        this.getStatusJid(),
                        this.getLikeJid()
                }, null);
        int count = c.getCount();
        c.close();
        Boolean ret = false;

        ContentValues values = this.getContentValues();
        if (count == 0) {
            Uri uri = resolver.insert(Status24LikesContract.CONTENT_URI, values);
            // The last segment of the URI returned by the provider is parsed as a long and kept as
            // the database id, so getId refers to the new row.
            this.setId(Long.parseLong(uri.getLastPathSegment()));
            ret = true;
        } else if (count == 1) {
            if (allowOverwrite) {
                // Uses the same four-column match as the lookup, so the row found above is
                // updated; _id is not in the values and keeps its stored value.
                resolver.update(Status24LikesContract.CONTENT_URI,
                        this.getContentValues(),
                        "like_id =? AND " +
                                "status_id=? AND " +
                                "status_jid =? AND " +
                                "like_jid =?",
                        new String[]{
                                String.valueOf(this.getIdLike()),
                                String.valueOf(this.getStatusId()),
                                this.getStatusJid(),
                                this.getLikeJid()
                        });
                ret = true;
            } else {
                Log.d(TAG, "Like already found, not saving");
            }
        }

        return ret;
    }

    /**
     * Collects every like made by the given jid across all statuses, reading all columns because
     * the projection is null. The list is empty when nothing matches.
     */
    public static ArrayList<Status24Likes> getAllLikesFromJid(final ContentResolver resolver, final String jid) {

        ArrayList<Status24Likes> likeComments = new ArrayList<Status24Likes>();

        // Get the current likes from this jid
        Cursor c = resolver.query(Status24LikesContract.CONTENT_URI,
                null,
                "like_jid=?",
                new String[]{
                        jid
                }, null);
        int count = c.getCount();
        if (count > 0) {

            // Starting from the initial position before the first row, moveToNext visits each row
            // exactly once.
            while (c.moveToNext()) {
                Status24Likes statusComment = Status24Likes.loadFromCursor(c);
                likeComments.add(statusComment);
            }
        }
        c.close();

        return likeComments;
    }

    /**
     * Matches status id, status jid and liker jid but not like id, which fits the identity that
     * equals uses: every row for this jid on this status is removed. Returns the count that the
     * provider reports.
     */
    public int delete(ContentResolver resolver) {
        int result = 0;

        result = resolver.delete(Status24LikesContract.CONTENT_URI,
                "status_id=? AND " +
                        "status_jid=? AND " +
                        "like_jid =?",
                new String[]{
                        String.valueOf(this.getStatusId()),
                        this.getStatusJid(),
                        this.getLikeJid()
                });

        return result;
    }

}
