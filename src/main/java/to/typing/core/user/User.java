/*
 * Holds one chat user's profile, keyed by JID, and moves it to and from the "user" SQLite table.
 * Rows are written and read either through the ContentResolver on UserContract.CONTENT_URI or
 * directly on the provider's database. getContentValues turns a user into a row and loadFromCursor
 * turns a row back into a user, with phone numbers stored as JSON array text in the phone_number
 * column. save inserts or updates by JID, then folds matching non-typing rows into this user
 * through UserManager. syncTemporaryUsers makes the set of non-typing rows match a given list,
 * keyed by principal phone number, in one transaction. Equality and hashing use only the JID.
 */
package to.typing.core.user;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;

import to.typing.App;
import to.typing.Config;
import to.typing.Log;
import to.typing.content_providers.C9IMProvider;
import to.typing.content_providers.contracts.UserContract;
import to.typing.federation.Account;
import to.typing.util.ExtraContactsLoader;
import to.typing.util.Utils;

/**
 * Most flag fields are nullable Boolean wrappers, and each getter reports a null flag as false, so
 * callers and getContentValues never see null for them.
 */
public class User {
    private static final String TAG = "User";

    /**
     * Selects which side of the '@' in a JID breakJID returns.
     */
    public enum JID_PARTS {
        JID_USERNAME_PART,
        JID_SERVER_PART
    }

    private String mJid;
    private String mFbId;
    private String mUsername;
    /**
     * The first element is the principal phone number. addPhoneNumber keeps duplicates out, and
     * setPhoneNumbers never stores null, so iterating this list in getContentValues cannot hit a
     * null list.
     */
    private List<String> mPhoneNumbers = new ArrayList<String>();
    /**
     * Starts as "" so hasPhoto is false until a photo is set. The raw value is kept here and
     * converted only when read through getPhotoURL.
     */
    private String mPhotoURL = "";
    private String mBio;
    private String mTheme;
    private String mRealName;
    private String mCulture;
    private String mGender;
    private Date mBirthDate;
    private Boolean mOnline;
    private String mPin;
    private String mStatusMessage = "";
    private Boolean mAvailable;
    private String mVersion = "";
    /**
     * Defaults to true, which matches the new_contact column default of 1. getContentValues never
     * writes this column.
     */
    private Boolean mIsNewContact = true;
    private Boolean mIsContact = true;
    private Boolean mIsBlocked = false;
    private String mContactId;

    private Boolean mIsUserInDeviceContactList = false; // If the user is in the device contacts list, set to true
    /**
     * The device contact name and the in-device-list flag are not written to the database, so
     * users loaded from a cursor lose them.
     */
    private String mDeviceContactListName;
    private Boolean mIsPrivateCloud;
    private Boolean mHasImageFavorites;
    private Boolean mHasVideoFavorites;

    /**
     * Not persisted, so every user built by loadFromCursor starts as non-temporary. save reads
     * this flag to decide whether to merge temporary rows.
     */
    private boolean mIsTemporary = false;
    /**
     * Persisted in is_typing_user as 1 or 0. Rows with 0 are the non-typing (temporary) contacts
     * handled by the static bulk helpers below.
     */
    private boolean mIsTypingUser = true;

    /**
     * True only for a non-null JID that ends with "@" followed by Config.TEMP_CONTACTS_DOMAIN. A
     * null JID gives false rather than throwing.
     */
    public static boolean isTemporaryUserJid(final String jid) {
        boolean result = false;
        if (jid != null) {
            result = jid.endsWith("@" + Config.TEMP_CONTACTS_DOMAIN);
        }
        return result;
    }

    public void setIsTemporary(boolean temp) {
        mIsTemporary = temp;
    }

    public boolean isTemporary() {
        return mIsTemporary;
    }

    public User() {
    }

    public User(final String jid) {
        setJid(jid);
    }

    /**
     * Two users are equal whenever their JIDs are equal, whatever their other fields hold. This
     * matches hashCode, so users work as set and map keys by JID.
     */
    @Override
    public boolean equals(Object other) {
        boolean result;

        if (this == other) {
            result = true;
        } else if (other instanceof User == false) {
            result = false;
        } else {
            User that = (User)other;
            result = that.getJid().equals(getJid());
        }
        return result;
    }

    @Override
    public int hashCode() {
        // A null JID hashes to 0, so users without a JID all land in the same bucket.
        return mJid == null ? 0 : mJid.hashCode();
    }

    @Override
    public String toString() {
        final String format = "%s\n{\n" +
                "\tUsername: %s\n" +
                "\tPhoneNumbers: %s\n" +
                "\tBio: %s\n" +
                "\tPhoto: %s\n" +
                "\tJid: %s\n" +
                "\tFB id: %s\n" +
                "\tTheme: %s\n" +
                "\tRealname: %s\n" +
                "\tCulture: %s\n" +
                "\tGender:%s\n" +
                "\tBirthDate:%s\n" +
                "\tOnline:%s\n" +
                "\tPin: %s\n" +
                "\tStatus Message: %s\n" +
                "\tAvailable: %s\n" +
                "\tVersion:%s\n" +
                "\tisContact:%s\n" +
                "\tisBlocked:%s" +
                "\tisUserInDeviceContactList:%s" +
                "\tDeviceContactListName:%s\n" +
                "}";
        return String.format(format,
                super.toString(),
                mUsername,
                mPhoneNumbers,
                mBio,
                mPhotoURL,
                mJid,
                mFbId,
                mTheme,
                mRealName,
                mCulture,
                mGender,
                mBirthDate,
                mOnline,
                mPin, mStatusMessage,
                mAvailable,
                mVersion,
                mIsContact,
                mIsBlocked,
                mIsUserInDeviceContactList,
                mDeviceContactListName);
    }

    public String getJid() {
        return mJid;
    }

    public void setJid(final String jid) {
        mJid = jid;
    }

    public String getFacebookId() {
        return mFbId;
    }

    public void setFacebookId(final String facebookId) {
        mFbId = facebookId;
    }

    public boolean hasFacebookId() {
        return mFbId != null && mFbId.length() > 0;
    }

    public String getUsername() {
        return mUsername;
    }

    public void setUsername(final String username) {
        mUsername = username;
    }

    public String getDeviceContactListName() {
        return mDeviceContactListName;
    }

    public void setDeviceContactListName(final String deviceContactListName) {
        mDeviceContactListName = deviceContactListName;
    }

    public Boolean isUserInDeviceContactList() {
        // Reports a null flag as false, like the other Boolean getters.
        return mIsUserInDeviceContactList != null ? mIsUserInDeviceContactList : false;
    }

    public void setIsUserInDeviceContactList(final Boolean isUserInDeviceContactList) {
        mIsUserInDeviceContactList = isUserInDeviceContactList;
    }

    public List<String> getPhoneNumbers() {
        return mPhoneNumbers;
    }

    /**
     * Checks with a linear contains before appending, so the list keeps first-insertion order and
     * the principal number stays at index 0. For example, adding "+1555", then "+1666", then
     * "+1555" leaves two entries.
     */
    public void addPhoneNumber(final String phoneNumber) {
        if (!mPhoneNumbers.contains(phoneNumber)) {
            mPhoneNumbers.add(phoneNumber);
        }
    }

    /**
     * Returns the first stored number, or null when the list is empty.
     */
    public String getPrincipalPhoneNumber() {
        final List<String> phoneNumbers = getPhoneNumbers();

        return phoneNumbers != null && phoneNumbers.size() > 0 ? phoneNumbers.get(0) : null;
    }

    public void setPhoneNumbers(final List<String> phoneNumbers) {
        // The given list is stored as is, so later changes to it by the caller show through. A
        // null argument becomes a fresh empty list.
        mPhoneNumbers = phoneNumbers == null ? new ArrayList<String>() : phoneNumbers;
    }

    public String getPhotoURL() {
        // Conversion happens on every read, and getContentValues stores this converted form in the
        // photo column.
        return Utils.convertUrl(mPhotoURL);
    }

    public void setPhoto(final String photo) {
        mPhotoURL = photo;
    }

    public String getTheme() {
        return mTheme;
    }

    public void setTheme(final String theme) {
        mTheme = theme;
    }

    public String getRealName() {
        return mRealName;
    }

    /**
     * Returns the first space-separated token of the real name, e.g. "Ann Lee" gives "Ann". The
     * real name must be non-null.
     */
    public String getRealFirstName() { return getRealName().split(" ")[0]; };

    public void setRealName(final String realName) {
        mRealName = realName;
    }

    public String getCulture() {
        return mCulture;
    }

    public void setCulture(final String culture) {
        mCulture = culture;
    }

    public String getGender() {
        return mGender;
    }

    public void setGender(final String gender) {
        mGender = gender;
    }

    public boolean hasGender() {
        return mGender != null && mGender.length() > 0;
    }

    public Date getBirthDate() {
        return mBirthDate;
    }

    public void setBirthDate(final Date birthDate) {
        mBirthDate = birthDate;
    }

    public Boolean getOnline() {
        return mOnline != null ? mOnline : false;
    }

    public void setOnline(final Boolean online) {
        mOnline = online;
    }

    public String getPin() {
        return mPin;
    }

    public void setPin(final String pin) {
        mPin = pin;
    }

    public String getStatusMessage() {
        return mStatusMessage;
    }

    public void setStatusMessage(final String statusMessage) {
        mStatusMessage = statusMessage;
    }

    public Boolean isAvailable() {
        return mAvailable != null ? mAvailable : false;
    }

    public void setIsAvailable(final Boolean available) {
        mAvailable = available;
    }

    public String getVersion() {
        return mVersion;
    }

    public void setVersion(final String version) {
        mVersion = version;
    }

    public String getBio() {
        return mBio;
    }

    public void setBio(final String bio) {
        mBio = bio;
    }

    public Boolean getIsContact() {
        return mIsContact != null ? mIsContact : false;
    }

    public void setIsContact(final Boolean isContact) {
        mIsContact = isContact;
    }

    public Boolean getIsBlocked() {
        return mIsBlocked != null ? mIsBlocked : false;
    }

    public void setIsBlocked(final Boolean isBlocked) {
        mIsBlocked = isBlocked;
    }

    public Boolean getIsPrivateCloud() {
        return mIsPrivateCloud != null ? mIsPrivateCloud : false;
    }

    public void setIsPrivateCloud(final Boolean isPrivateCloud) {
        this.mIsPrivateCloud = isPrivateCloud;
    }

    public Boolean getHasImageFavorites() {
        return mHasImageFavorites != null ? mHasImageFavorites : false;
    }

    public void setHasImageFavorites(final Boolean hasImageFavorites) {
        mHasImageFavorites = hasImageFavorites;
    }

    public Boolean getHasVideoFavorites() {
        return mHasVideoFavorites != null ? mHasVideoFavorites : false;
    }

    public void setHasVideoFavorites(final Boolean hasVideoFavorites) {
        mHasVideoFavorites = hasVideoFavorites;
    }

    public Boolean isNewContact() {
        return mIsNewContact != null ? mIsNewContact : false;
    }

    public void setIsNewContact(final Boolean isNewContact) {
        mIsNewContact = isNewContact;
    }

    public String getContactId() {
        return mContactId;
    }

    public void setContactId(final String contactId) {
        mContactId = contactId;
    }

    public void setIsTypingUser(final boolean value) { mIsTypingUser = value; }

    public boolean isTypingUser() { return mIsTypingUser; }

    //-------------
    // DATABASE
    //-------------

    private static final String USER_CREATE_TABLE =
        "create table if not exists user("
        + "_id integer primary key autoincrement, "
        + "jid text not null,"
        + "username text,"
        + "fb_id text,"
        + "phone_number text not null,"
        + "bio text,"
        + "photo text,"
        + "theme text,"
        + "realname text,"
        + "culture text,"
        + "gender text,"
        + "birthdate timestamp,"
        + "online boolean,"
        + "pin text, "
        + "status_message text,"
        + "available boolean,"
        + "blocked boolean,"
        + "contact boolean,"
        + "version text, "
        + "private_cloud boolean,"
        + "has_image_favorites boolean,"
        + "has_video_favorites boolean,"
        + "new_contact boolean default 1,"
        + "is_typing_user boolean default 1"
        + ");";

    /**
     * "if not exists" lets this run on a database where the table is already there without error.
     */
    public static void onCreate(final SQLiteDatabase database) {
        database.execSQL(USER_CREATE_TABLE);
    }

    /**
     * Ignores both version numbers: the table is always dropped and recreated, so every stored
     * user row is lost.
     */
    public static void onUpgrade(final SQLiteDatabase database, int oldVersion, int newVersion) {
        Log.w(TAG, "Upgrading database from version " + oldVersion + " to "
                + newVersion + ", which will destroy all old data");
        database.execSQL("DROP TABLE IF EXISTS user");
        onCreate(database);
    }

    /**
     * Keys match the column names in the create statement. fb_id is written only when non-empty,
     * so an update leaves a stored Facebook id untouched when this user has none. Booleans go
     * through the null-to-false getters. new_contact is never written, so inserted rows take the
     * default of 1.
     */
    public ContentValues getContentValues() {
        final ContentValues values = new ContentValues();
        values.put("username", getUsername());
        values.put("jid", getJid());

        if (hasFacebookId()) {
            values.put("fb_id", mFbId);
        }

        // Numbers are serialized as one JSON array string, e.g. ["+1555","+1666"]. This is why the
        // phone number queries below match with LIKE and substrings.
        final JSONArray phone_numbers = new JSONArray();
        for (final String phone_number : getPhoneNumbers()) {
            phone_numbers.put(phone_number);
        }
        values.put("phone_number", phone_numbers.toString());

        values.put("bio", getBio());
        values.put("photo", getPhotoURL());
        values.put("theme", getTheme());
        values.put("realname", getRealName());
        values.put("culture", getCulture());
        values.put("blocked", getIsBlocked());
        values.put("contact", getIsContact());
        values.put("gender", getGender());
        values.put("private_cloud", getIsPrivateCloud());
        values.put("has_image_favorites", getHasImageFavorites());
        values.put("has_video_favorites", getHasVideoFavorites());

        // Stored as epoch milliseconds. An explicit null is written so an update clears a
        // previously stored date.
        final Date birth_date = getBirthDate();
        if (birth_date != null) {
            values.put("birthdate", birth_date.getTime());
        } else {
            values.putNull("birthdate");
        }

        values.put("online", getOnline());
        values.put("pin", getPin());
        values.put("status_message", getStatusMessage());
        values.put("available", isAvailable());
        values.put("version", getVersion());

        values.put("is_typing_user", isTypingUser() ? 1 : 0);

        return values;
    }

    /**
     * Each column is looked up by name, so the column order in the cursor does not matter. Any
     * exception, such as a missing column or malformed phone JSON, is logged and turned into a
     * null return, so callers must check for null.
     */
    public static User loadFromCursor(final Cursor cursor) {
        try {
            final User user = new User();

            final int username_idx = cursor.getColumnIndex("username");
            final int phone_numbers_idx = cursor.getColumnIndex("phone_number");
            final int bio_idx = cursor.getColumnIndex("bio");
            final int photo_idx = cursor.getColumnIndex("photo");
            final int theme_idx = cursor.getColumnIndex("theme");
            final int realname_idx = cursor.getColumnIndex("realname");
            final int culture_idx = cursor.getColumnIndex("culture");
            final int gender_idx = cursor.getColumnIndex("gender");
            final int birthdate_idx = cursor.getColumnIndex("birthdate");
            final int online_idx = cursor.getColumnIndex("online");
            final int pin_idx = cursor.getColumnIndex("pin");
            final int status_msg_idx = cursor.getColumnIndex("status_message");
            final int available_idx = cursor.getColumnIndex("available");
            final int version_idx = cursor.getColumnIndex("version");
            final int jid_idx = cursor.getColumnIndex("jid");
            final int is_blocked_idx = cursor.getColumnIndex("blocked");
            final int is_contact = cursor.getColumnIndex("contact");
            final int is_private_cloud_idx = cursor.getColumnIndex("private_cloud");
            final int has_image_favorites_idx = cursor.getColumnIndex("has_image_favorites");
            final int has_video_favorites_idx = cursor.getColumnIndex("has_video_favorites");
            final int is_new_contact_idx = cursor.getColumnIndex("new_contact");
            final int is_typing_user_idx = cursor.getColumnIndex("is_typing_user");
            final int fb_id_idx = cursor.getColumnIndex("fb_id");

            user.setJid(cursor.getString(jid_idx));
            user.setUsername(cursor.getString(username_idx));
            user.setFacebookId(cursor.getString(fb_id_idx));
            user.setIsPrivateCloud((cursor.getInt(is_private_cloud_idx) != 0));
            user.setHasImageFavorites((cursor.getInt(has_image_favorites_idx) != 0));
            user.setHasVideoFavorites((cursor.getInt(has_video_favorites_idx) != 0));

            // The phone_number column is not null in the schema and always holds JSON array text.
            // Numbers go through addPhoneNumber, so duplicates in the stored array are dropped.
            final JSONArray phoneNumbersJsonArray = new JSONArray(cursor.getString(phone_numbers_idx));
            for (int i = 0; i < phoneNumbersJsonArray.length(); i++) {
                final String number = phoneNumbersJsonArray.getString(i);
                user.addPhoneNumber(number);
            }

            user.setBio(cursor.getString(bio_idx));
            user.setPhoto(cursor.getString(photo_idx));
            user.setTheme(cursor.getString(theme_idx));
            user.setRealName(cursor.getString(realname_idx));
            user.setCulture(cursor.getString(culture_idx));
            user.setGender(cursor.getString(gender_idx));

            // Without this check a null birthdate would be read as 0 and become the epoch date
            // instead of staying unset.
            if (!cursor.isNull(birthdate_idx)) {
                user.setBirthDate(new Date(cursor.getLong(birthdate_idx)));
            }

            user.setIsBlocked((cursor.getInt(is_blocked_idx) != 0));
            user.setIsContact((cursor.getInt(is_contact) != 0));

            user.setIsNewContact((cursor.getInt(is_new_contact_idx) != 0));

            user.setOnline((cursor.getInt(online_idx) != 0));
            user.setPin(cursor.getString(pin_idx));
            user.setStatusMessage(cursor.getString(status_msg_idx));
            user.setIsAvailable((cursor.getInt(available_idx) != 0));
            user.setVersion(cursor.getString(version_idx));

            user.setIsTypingUser((cursor.getInt(is_typing_user_idx) != 0));

            return user;

        } catch (final Exception e) {
            Log.e(TAG, "Error loading user from cursor: " + e);
        }

        return null;
    }

    /**
     * Checks the raw stored value, not the converted URL.
     */
    public boolean hasPhoto() {
        return mPhotoURL != null && !mPhotoURL.equals("");
    }

    public String prettyPin() {
        return prettyPin(this.getPin());
    }

    /**
     * Accepts pins made of uppercase letters, then digits, then uppercase letters, and returns the
     * three groups separated by spaces. Any other shape returns "". For "AB123CD": i stops at 2,
     * pin becomes "AB", j stops at 5, "CD" is all letters, and the result is "AB 123 CD". A null
     * argument throws.
     */
    public static String prettyPin(String aPin) {
        String pin = "";
        int len = aPin.length();
        if (len > 0) {
            // Starts at -1 because of the pre-increment, so the first character checked is index
            // 0.
            int i = -1;
            while (++i < len) {
                char c = aPin.charAt(i);
                if (c >= 'A' && c <= 'Z') {
                    continue;
                }

                // the leading letters end here
                pin = aPin.substring(0, i);

                // Starts at i - 1 so that the first ++j checks position i itself. If that
                // character is not a digit, the digit group is empty.
                int j = i - 1;
                while (++j < len) {
                    c = aPin.charAt(j);
                    if (c >= '0' && c <= '9') {
                        continue;
                    }

                    // the substring between i and j contains only digits;
                    // the rest of the pin must consist of letters only
                    for (int k = j; k < len; k++) {
                        c = aPin.charAt(k);
                        if (c < 'A' || c > 'Z') {
                            return "";
                        }
                    }

                    // A pin with no leading letters still passes. For example, "12AB" gives " 12
                    // AB", with an empty first group.
                    pin =  pin + " " + aPin.substring(i, j) + " " + aPin.substring(j);
                    return pin;
                }
                // Reached when digits run to the end with no trailing letters, e.g. "AB12".
                return "";
            }
            // Reached when every character is a letter, e.g. "ABC".
            return "";
        }
        // Only reached for an empty pin, which returns the initial "".
        return pin;
    }

    /**
     * Falls back from a non-empty real name, to the username (even when it is empty), to "". The
     * result is never null, so getInitials can split it safely.
     */
    public String getName() {
        if (mRealName != null && mRealName.length() > 0) {
            return mRealName;
        }

        if (mUsername != null) {
            return mUsername;
        }

        return "";
    }

    /**
     * Takes the uppercased first character of at most two non-empty space-separated parts, using
     * the default locale. Empty parts from repeated spaces are skipped. For example, "ann  lee
     * smith" gives "AL", and an empty name gives "".
     */
    public String getInitials() {
        final String name = getName();
        int initialsCount = 0;
        String initials = "";

        for (final String part : name.split(" ")) {
            if (part != null && part.length() > 0) {
                initials += part.substring(0, 1).toUpperCase(Locale.getDefault());
                if (++initialsCount >= 2) {
                    break;
                }
            }
        }

        return initials;
    }

    /**
     * Uses checkExtra = true, so temporary-domain JIDs can fall back to ExtraContactsLoader.
     */
    public static final User findByJid(final String jid) {
        // Delegate.
        return findByJid(jid, true);
    }

    /**
     * Queries the provider by JID and loads only the first row. The cursor is closed before the
     * fallback: when no row was found, the JID is in the temporary domain and checkExtra is set,
     * the user is taken from ExtraContactsLoader instead. Any exception is logged and null is
     * returned.
     */
    public static final User findByJid(final String jid, boolean checkExtra) {
        User mUser = null;
        ContentResolver cr = App.getInstance().getContentResolver();
        try {
            Cursor c = cr.query(UserContract.CONTENT_URI, null, "jid=?", new String[]{ jid }, null);
            if (c.moveToFirst()) {
                mUser = User.loadFromCursor(c);
            }
            c.close();

            if ( mUser == null && isTemporaryUserJid(jid) && checkExtra) {
                ExtraContactsLoader extraContLoaderInst = ExtraContactsLoader.getInstance();
                mUser = extraContLoaderInst.temporaryUserForJid(jid);
            }
        } catch (Exception e) {
            Log.e(TAG, "Could not find user with JID " + jid, e);
        }
        return mUser;
    }

    /**
     * Inserts only. If a row with this JID already exists, it is logged and left unchanged.
     */
    public void save() {
        save(false);
    }

    /**
     * The row count for this JID decides the path: 0 inserts, 1 updates only when update is true,
     * and more than 1 only logs. The temporary-contact merge after that runs on every path,
     * including when nothing was written.
     */
    public void save(boolean update) {
        ContentResolver cr = App.getInstance().getApplicationContext().getContentResolver();
        User existing = null;

        Cursor c = cr.query(UserContract.CONTENT_URI, null, "jid=?", new String[]{getJid()}, null);

        int count = c.getCount();
        if (count > 0) {
            if (c.moveToFirst()) {
                existing = User.loadFromCursor(c);
            }
        }
        c.close();

        if (count == 0) {
            cr.insert(UserContract.CONTENT_URI, getContentValues());
        } else if (count == 1) {
            if (update) {
                ContentValues myContentValues = getContentValues();

                // Skips the write when the stored row would not change. The stored row is rebuilt
                // with getContentValues so that both sides are compared field by field in the same
                // form. If the stored row failed to load, the update goes ahead.
                if (existing == null || !existing.getContentValues().equals(myContentValues)) {
                    cr.update(UserContract.CONTENT_URI, myContentValues, "jid=?", new String[]{getJid()});
                }
            } else {
                Log.e(TAG, "User " + getJid() + " already in DB. update is false");
            }
        } else {
            Log.e(TAG, "Multiple users with same JID " + getJid());
        }

        // Temporary users never start a merge. For others, the LIKE query can return rows whose
        // JSON text merely contains the number, so each candidate is checked again for an exact
        // principal-number match and a different JID before UserManager moves its data onto this
        // user.
        if ( !isTemporary() ) {
            List<User> extraContactsAsUsers = getNonTypingUsersByPhoneNumber(getPrincipalPhoneNumber());
            for (User userTemp : extraContactsAsUsers) {
                if (userTemp.getPrincipalPhoneNumber().equals(getPrincipalPhoneNumber()) && !userTemp.getJid().equals(getJid()))
                    UserManager.getInstance().handleTemporaryDataSwitch(this, userTemp, cr);
            }
        }
    }

    /**
     * Matches any substring of the JSON phone text among rows with is_typing_user = 0. For
     * example, "555" matches a row storing ["+15551234"], so callers must filter the results for
     * exact matches.
     */
    public static List<User> getNonTypingUsersByPhoneNumber(String phonenumber) {

        List<User> users = new ArrayList<User>();

        ContentResolver cr = App.getInstance().getApplicationContext().getContentResolver();
        Cursor cursor = cr.query(UserContract.CONTENT_URI,
                null,
                "phone_number like ? AND is_typing_user=?",
                new String[]{"%" + phonenumber + "%", "0"},
                null);

        while (cursor.moveToNext()) {
            User userTemp = User.loadFromCursor(cursor);
            users.add(userTemp);
        }
        cursor.close();

        return users;
    }

    /**
     * Returns an open cursor over rows with contact = 1. The caller must close it.
     */
    public static Cursor getAppContacts() {
        return getUserCursor(true);
    }

    /**
     * Returns an open cursor over rows with contact = 0. The caller must close it.
     */
    public static Cursor getNotContacts() {
        return getUserCursor(false);
    }

    /**
     * true selects rows with contact = 1 and false selects rows with contact = 0, which matches
     * the integer that getContentValues stores for the flag.
     */
    private static Cursor getUserCursor(boolean arg) {
        final ContentResolver cr = App.getInstance().getContentResolver();
        final Cursor appContacts = cr.query(UserContract.CONTENT_URI, null, "contact=?", new String[]{ arg ? "1" : "0" }, null);

        return appContacts;
    }

    /**
     * Runs the contact = 1 query only to count the rows, then closes the cursor itself.
     */
    public static int getAppContactCount() {
        Cursor appContacts = getAppContacts();
        int newCount = appContacts.getCount();
        appContacts.close();
        return newCount;
    }

    /**
     * Runs one provider query per JID, so cost grows with the collection size. JIDs with no match
     * are skipped, so the result can be shorter than the input. Order follows the collection's
     * iteration.
     */
    public static ArrayList<User> findAllByJid(Collection<String> jids) {
        ArrayList<User> users = new ArrayList<User>();
        for (String jid : jids) {
            User user = User.findByJid(jid);
            if (user != null) {
                users.add(user);
            }
        }
        return users;
    }

    /**
     * Reads the current non-typing rows directly from the provider's database, keyed by principal
     * phone number. When two rows share a number, the later one in the map wins. Incoming users
     * with no phone number are ignored.
     */
    public static void syncTemporaryUsers(List<User> tempUsersToSave) {
        Map<String, User> temporaryUsersJids = new HashMap<String, User>();

        SQLiteDatabase db = C9IMProvider.getInstance().getDB();

        Cursor cr = db.query("user",
                null,
                "phone_number IS NOT NULL AND is_typing_user=0",
                null,
                null,
                null,
                null);

        // The null check guards against a null cursor from the database query.
        while ( cr != null && cr.moveToNext() ) {
            User user = User.loadFromCursor(cr);
            temporaryUsersJids.put(user.getPrincipalPhoneNumber(), user);
        }
        cr.close();

        // Starts as a copy of every stored temporary row. Matches are removed from it, and
        // whatever is left at the end gets deleted.
        Map<String, User> remainingTempUsers = new HashMap<String, User>(temporaryUsersJids);

        db.beginTransaction();
        for ( User tempUserToSave : tempUsersToSave ) {
            String principalPhoneNumber = tempUserToSave.getPrincipalPhoneNumber();
            if ( principalPhoneNumber != null ) {
                User existing = temporaryUsersJids.get(principalPhoneNumber);
                ContentValues myContentValues = tempUserToSave.getContentValues();

                // A new number is inserted and also recorded in the map. A later incoming user
                // with the same principal number then takes the update path against that inserted
                // user's JID.
                if (existing == null) {
                    db.insert("user", null, myContentValues);
                    temporaryUsersJids.put(principalPhoneNumber, tempUserToSave);
                } else {
                    remainingTempUsers.remove(principalPhoneNumber);
                    if (!myContentValues.equals(existing.getContentValues())) {
                        // The stored row is matched on its own JID, which the incoming user's may
                        // replace.
                        db.update("user", myContentValues, "jid=?", new String[]{existing.getJid()});
                    }
                }
            }
        }

        // Deletes rows whose principal number was not in the incoming list. After this, the
        // non-typing rows match the list by principal number.
        for (final User u : remainingTempUsers.values()) {
            db.delete("user", "jid=?", new String[]{ u.getJid() });
        }

        // Writes go straight to the database and bypass the ContentResolver, so observers of
        // UserContract.CONTENT_URI are notified once here, after the commit.
        db.setTransactionSuccessful();
        db.endTransaction();
        C9IMProvider.getInstance().notifyChange(UserContract.CONTENT_URI);
    }

    public static void saveAll(List<User> users, boolean update) {
        for ( User u : users ) {
            u.save(update);
        }
    }

    /**
     * Returns an open cursor straight from the provider's database, and the caller must close it.
     * No change observers are involved.
     */
    public static Cursor getAllNonTyping() {
        SQLiteDatabase db = C9IMProvider.getInstance().getDB();
        return db.query("user", null, "is_typing_user=?", new String[]{new String("0")}, null, null, null);
    }

    /**
     * Deletes every row with is_typing_user = 0 directly on the database. Unlike
     * syncTemporaryUsers, it sends no change notification.
     */
    public static void deleteAllNonTyping() {
        SQLiteDatabase db = C9IMProvider.getInstance().getDB();
        db.delete("user", "is_typing_user=?", new String[]{new String("0")});
    }

    /**
     * Passes the JID to Account.isDummy without a null check, unlike the static overload.
     */
    public boolean isDummy() {
        return Account.isDummy(mJid);
    }

    /**
     * Returns false for a user with no JID, without calling Account.isDummy.
     */
    public static boolean isDummy(User u) {
        return u.getJid() != null && Account.isDummy(u.getJid());
    }

    /**
     * A fixed display username, "me", for the dummy account.
     */
    public static String dummyUsername() {
        return "me";
    }

    public static String breakJID(String jid, JID_PARTS part) {
        String parts[] = jid.split("@");
        switch (part) {
            case JID_USERNAME_PART:
                jid = parts[0];
                break;
            case JID_SERVER_PART:
                jid = parts[1];
                break;
        }
        return jid;
    }
}
