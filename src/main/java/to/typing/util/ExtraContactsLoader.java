/*
 * Finds the device address-book contacts whose phone numbers belong to no app contact, caches
 * them, and turns them into temporary User objects. reload() runs each scan on one background
 * thread. Overlapping requests are merged through the isReloading, needsReload and cancel flags,
 * which are guarded by the executor's monitor, and the first scan is delayed by five seconds. A
 * scan runs getContactsListNotInAppAsUsers(true), which calls getContactsListNotInApp(true) under
 * the same instance lock, swaps in the new cached lists and tells weakly held listeners on the
 * main thread before and after each stage. A content observer on the user table starts a reload
 * when the app contact count changes. temporaryUserForJid and userForTemporaryUser map temporary
 * users back to device contacts and to stored non-contact users.
 */
package to.typing.util;

import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import com.google.i18n.phonenumbers.PhoneNumberUtil;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import to.typing.App;
import to.typing.Config;
import to.typing.Log;
import to.typing.content_providers.contracts.UserContract;
import to.typing.core.user.User;
import to.typing.federation.Account;
import to.typing.federation.RegisterManager;

/**
 * Process-wide singleton reached through getInstance(); the public getters return copies of the
 * last completed scan and never scan themselves.
 */
public class ExtraContactsLoader {
    private static final String TAG = ExtraContactsLoader.class
            .getSimpleName();
    /**
     * Created lazily by getInstance() under the class lock.
     */
    static ExtraContactsLoader myInstance = null;
    /**
     * Single worker thread created lazily by getExecutorService(); the same object is also the
     * monitor that reload() and submitRunnable() lock to read and change the reload flags
     * together.
     */
    static ExecutorService EXECUTOR_SERVICE = null;
    /**
     * Set by the first reload(); from then on every reload is submitted at once instead of after
     * the delay.
     */
    private static boolean mDidFirstSubmit = false;
    /**
     * Result of the last scan that was not cancelled; it is replaced as a whole, never edited, and
     * callers only ever receive copies.
     */
    private List<ExtraContactsLoaderEntry> mLastResult = null;
    private List<User> mLastAsUsersResult = null;
    /**
     * Size of mLastResult after the last scan that was not cancelled; it stays 0 until one
     * finishes.
     */
    private int mContactsListNotInAppCount = 0;
    /**
     * Number of app contacts seen by the last scan; observedContentChanged() compares the current
     * count with it.
     */
    private int mLastAppContactsCount = 0;

    private ExtraContactsLoaderContentObserver mContentObserver = null;

    private List<WeakReference<ExtraContactsLoaderListener>> mListeners = null;

    private boolean mIsReloading = false;
    private boolean mNeedsReload = false;
    /**
     * Volatile because the scan loops on the worker thread poll it while reload() sets it from
     * other threads.
     */
    private volatile boolean mCancelUpdate = false;
    /**
     * Maps each temporary user's jid to the contact lookup key it was built from; it is replaced
     * by every users build.
     */
    private Map<String, String> mMappedUsers = null;

    /**
     * The observer's Handler binds to the calling thread's Looper, so the first getInstance() call
     * must come from a thread that has one. The observer watches only the exact user URI, not its
     * descendants.
     */
    private ExtraContactsLoader() {
        mListeners = new ArrayList<WeakReference<ExtraContactsLoaderListener>>();
        mContentObserver = new ExtraContactsLoaderContentObserver(this);
        mLastResult = new ArrayList<ExtraContactsLoaderEntry>();
        mLastAsUsersResult = new ArrayList<User>();
        App.getInstance()
                .getContentResolver()
                .registerContentObserver(UserContract.CONTENT_URI, false,
                        mContentObserver);
    }

    /**
     * The first task lowers the worker thread's priority; since the executor has a single thread,
     * every later scan runs at that lower priority.
     */
    private static synchronized ExecutorService getExecutorService() {
        if (EXECUTOR_SERVICE == null) {
            EXECUTOR_SERVICE = Executors.newSingleThreadExecutor();
            EXECUTOR_SERVICE.submit(new Runnable() {
                @Override
                public void run() {
                    Thread.currentThread().setPriority(
                            Thread.NORM_PRIORITY - 1);
                }
            });
        }
        return EXECUTOR_SERVICE;
    }

    public static synchronized ExtraContactsLoader getInstance() {
        if (myInstance == null) {
            myInstance = new ExtraContactsLoader();
        }
        return myInstance;
    }

    /**
     * Forwards user-table change events to the loader, delivered on the Looper of the thread that
     * built it.
     */
    private class ExtraContactsLoaderContentObserver extends ContentObserver {
        private ExtraContactsLoader mLoader = null;

        public ExtraContactsLoaderContentObserver(ExtraContactsLoader loader) {
            super(new Handler());
            mLoader = loader;
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            mLoader.observedContentChanged();
        }
    }

    /**
     * Reloads only when the number of app contacts differs from the last scan, so changes that
     * keep the count the same start no scan.
     */
    private void observedContentChanged() {
        if (User.getAppContactCount() != mLastAppContactsCount) {
            reload();
        }
    }

    /**
     * Starts a scan or marks one as pending. If a scan is running, it sets needsReload and cancel,
     * so the running scan stops early and keeps its old results, and the worker then calls
     * reload() once more. For example, three calls during one scan still lead to exactly one
     * follow-up scan.
     */
    public static void reload() {
        final ExtraContactsLoader loader = ExtraContactsLoader.getInstance();
        final ExecutorService service = ExtraContactsLoader
                .getExecutorService();

        boolean submitTask = false;
        synchronized (service) {
            if (loader.isReloading()) {
                loader.setNeedsReload(true);
                loader.setCancelUpdate(true);
            } else {
                loader.setIsReloading(true);
                loader.setNeedsReload(false);
                loader.setCancelUpdate(false);
                submitTask = true;
            }
        }

        // Submission happens outside the lock; the flags were already claimed inside it, so no
        // second caller can submit at the same time.
        if (submitTask) {
            if (mDidFirstSubmit) {
                submitRunnable(loader, service);
            } else {
                mDidFirstSubmit = true;
                // The first load is submitted after a 5 second delay
                new AutoRunnable(5000L) {

                    @Override
                    public void run() {
                        submitRunnable(loader, service);
                    }
                };
            }
        }
    }

    /**
     * Runs the scan (the users build also rescans contacts), then clears all three flags under the
     * service monitor. isReloading must be cleared before the follow-up reload() call; otherwise
     * that call would only set needsReload again and no task would ever be submitted.
     */
    private static void submitRunnable(final ExtraContactsLoader loader,
            final ExecutorService service) {
        service.submit(new Runnable() {

            @Override
            public void run() {
                // Reload the contacts and the temporary users built from them
                loader.getContactsListNotInAppAsUsers(true);

                boolean needsReload;
                synchronized (service) {
                    needsReload = loader.needsReload();
                    loader.setIsReloading(false);
                    loader.setNeedsReload(false);
                    loader.setCancelUpdate(false);
                }
                if (needsReload) {
                    // Runs on the worker thread and only queues a new task behind the current one
                    // on the single-thread executor.
                    ExtraContactsLoader.reload();
                }
            }
        });
    }

    /**
     * These flag accessors are only called while the service monitor is held, except
     * needsToCancelUpdate(), which the scan loops poll through the volatile field.
     */
    private void setIsReloading(boolean isReloading) {
        mIsReloading = isReloading;
    }

    private boolean isReloading() {
        return mIsReloading;
    }

    private void setNeedsReload(boolean needsReload) {
        mNeedsReload = needsReload;
    }

    private boolean needsReload() {
        return mNeedsReload;
    }

    private void setCancelUpdate(boolean cancel) {
        mCancelUpdate = cancel;
    }

    private boolean needsToCancelUpdate() {
        return mCancelUpdate;
    }

    /**
     * Keeps only a WeakReference, so registering does not keep the listener alive. Matches use
     * equals(), so adding the same listener twice stores it once. Cleared references met before a
     * match are pruned on the way.
     */
    public void addListener(ExtraContactsLoaderListener listener) {
        final List<WeakReference<ExtraContactsLoaderListener>> invalids = new ArrayList<WeakReference<ExtraContactsLoaderListener>>();
        WeakReference<ExtraContactsLoaderListener> found = null;
        synchronized (mListeners) {
            for (final WeakReference<ExtraContactsLoaderListener> weakRef : mListeners) {
                ExtraContactsLoaderListener currentListener = weakRef.get();
                if (currentListener == null) {
                    Log.v(TAG, "Found invalid listener");
                    invalids.add(weakRef);
                } else if (currentListener.equals(listener)) {
                    Log.w(TAG, "Listener already added: " + listener.toString());
                    found = weakRef;
                    break;
                }
            }
            // Drops references whose listeners were garbage collected.
            mListeners.removeAll(invalids);

            if (found == null) {
                Log.v(TAG, "Listener added: " + listener.toString());
                mListeners
                        .add(new WeakReference<ExtraContactsLoaderListener>(
                                listener));
            }

        }
    }

    /**
     * Removes the first reference whose listener equals the argument and prunes cleared references
     * seen before it; an unknown listener only causes the pruning.
     */
    public void removeListener(ExtraContactsLoaderListener listener) {
        final List<WeakReference<ExtraContactsLoaderListener>> invalids = new ArrayList<WeakReference<ExtraContactsLoaderListener>>();
        WeakReference<ExtraContactsLoaderListener> found = null;
        synchronized (mListeners) {
            for (final WeakReference<ExtraContactsLoaderListener> weakRef : mListeners) {
                ExtraContactsLoaderListener currentListener = weakRef.get();
                if (currentListener == null) {
                    Log.v(TAG, "Found invalid listener");
                    invalids.add(weakRef);
                } else if (currentListener.equals(listener)) {
                    found = weakRef;
                    break;
                }
            }
            mListeners.removeAll(invalids);

            if (found != null) {
                Log.v(TAG, "Listener removed: " + listener.toString());
                mListeners.remove(found);
            }
        }
    }

    /**
     * Reads the count from the last finished scan without starting one.
     */
    public int getContactsListNotInAppLastCount() {
        return mContactsListNotInAppCount;
    }

    /**
     * Returns a copy of the cached list and never queries the contacts provider.
     */
    public List<ExtraContactsLoaderEntry> getContactsListNotInApp() {
        return getContactsListNotInApp(false);
    }

    /**
     * When reload is true, scans every phone row under the instance lock and rebuilds the cache.
     * Without an account jid, it returns an empty list and leaves the cache, the counts and the
     * listeners untouched. When reload is false, it only copies the cache.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private List<ExtraContactsLoaderEntry> getContactsListNotInApp(
            boolean reload) {
        if (reload) {
            synchronized (this) {
                Account account = RegisterManager.getInstance().getAccount();
                if (account == null || account.getJid() == null) {
                    Log.i(TAG,
                            "We have no account setup yet, will return empty extra contacts");
                    return new ArrayList<ExtraContactsLoaderEntry>();
                }

                // WillUpdate goes out before the query, so listeners hear of the update even if
                // the scan is later cancelled.
                notify(ExtraContactsLoaderNotifyType.WillUpdate);
                List<ExtraContactsLoaderEntry> newResult = new ArrayList<ExtraContactsLoaderEntry>();

                final String countryIso3166 = account.countryIso3166;
                // The thumbnail column only exists from API 11 on, so the projection and every
                // read of it depend on this flag.
                final boolean cansIncludeThumbnail = Build.VERSION.SDK_INT >= 11 ? true
                        : false;
                final ContentResolver contentResolver = App.getInstance()
                        .getContentResolver();
                // Sorted by lower-cased display name, so newResult comes out in case-insensitive
                // name order because entries are appended in row order.
                final Cursor phonesCursor = contentResolver
                        .query(Phone.CONTENT_URI,
                                cansIncludeThumbnail ? new String[] {
                                        Phone._ID, Phone.DISPLAY_NAME,
                                        Phone.NUMBER, Phone.LOOKUP_KEY,
                                        Phone.PHOTO_THUMBNAIL_URI }
                                        : new String[] { Phone._ID,
                                                Phone.DISPLAY_NAME,
                                                Phone.NUMBER, Phone.LOOKUP_KEY },
                                null, null, "lower(" + Phone.DISPLAY_NAME + ") asc");

                // With no phone rows the loops are skipped, and an empty list replaces the cache
                // unless the scan was cancelled.
                if (phonesCursor.getCount() > 0) {
                    List<String> contactsNumbers = new ArrayList<String>();

                    // Retrieving already in contacts phone numbers
                    final Cursor usersCursor = User.getAppContacts();
                    // Records the app contact count that observedContentChanged() later compares
                    // against, even if this scan is then cancelled.
                    mLastAppContactsCount = usersCursor.getCount();
                    // Collects the phone numbers of all app contacts; every device number below is
                    // checked against this list.
                    while (usersCursor.moveToNext()
                            && !needsToCancelUpdate()) {
                        User user = User.loadFromCursor(usersCursor);
                        contactsNumbers.addAll(user.getPhoneNumbers());
                    }
                    usersCursor.close();

                    if (!needsToCancelUpdate()) {
                        // Cursor collumn indexes for the current cursor we are
                        // scanning
                        int phoneNumberCollumIdx = phonesCursor
                                .getColumnIndex(Phone.NUMBER);
                        int displayNameCollumIdx = phonesCursor
                                .getColumnIndex(Phone.DISPLAY_NAME);
                        int contactIdCollumIdx = phonesCursor
                                .getColumnIndex(Phone.LOOKUP_KEY);
                        int thumbnailCollumIdx = -1;
                        if (cansIncludeThumbnail) {
                            thumbnailCollumIdx = phonesCursor
                            .getColumnIndex(Phone.PHOTO_THUMBNAIL_URI);
                        }

                        // Given that a single contact may have several numbers,
                        // we keep those added contacts at a map
                        // to force duplicate numbers of the same contacts to be
                        // appended to the same entry
                        Map<String, ExtraContactsLoaderEntry> contactsMap = new HashMap<String, ExtraContactsLoaderEntry>();

                        while (phonesCursor.moveToNext()
                                && !needsToCancelUpdate()) {
                            String phoneNumber = phonesCursor
                                    .getString(phoneNumberCollumIdx);

                            // Ensure we use the standard E164 format
                            try {
                                // Normalises the number to E164, using the account country as the
                                // default region; any exception turns it into null and the row is
                                // skipped.
                                phoneNumber = PhoneUtils
                                        .tryToConvertPhoneNumberToFormat(
                                                phoneNumber,
                                                PhoneNumberUtil.PhoneNumberFormat.E164,
                                                countryIso3166);
                            } catch (Exception e) {
                                phoneNumber = null;
                            }

                            if (phoneNumber != null && !needsToCancelUpdate()) {
                                String contactId = phonesCursor
                                        .getString(contactIdCollumIdx);
                                // The plus sign is removed so the number is compared, stored and
                                // later used in the temporary jid in that form; for example,
                                // "+34600111222" becomes "34600111222".
                                phoneNumber = phoneNumber.replace("+", "");
                                // If any one number of a contact belongs to an app user, the whole
                                // contact is excluded. For a contact with numbers X (not in the
                                // app) then Y (in the app), row X adds an entry and row Y flags it
                                // and removes it from newResult. In the reverse order, Y creates a
                                // flagged placeholder that is never added, and X then finds it
                                // flagged and changes nothing.
                                if (contactsNumbers.contains(phoneNumber)) {
                                    // Contact already added to the aplication
                                    ExtraContactsLoaderEntry contact = contactsMap
                                            .get(contactId);
                                    if (contact != null) {
                                        if (!contact.alreadyContact) {
                                            contact.alreadyContact = true;
                                            newResult.remove(contact);
                                        }
                                    } else {
                                        contact = new ExtraContactsLoaderEntry(
                                                contactId);
                                        contact.alreadyContact = true;
                                        contactsMap.put(contactId, contact);
                                    }
                                } else {
                                    String displayName = phonesCursor
                                            .getString(displayNameCollumIdx);
                                    String thumbUri = null;
                                    if (cansIncludeThumbnail) {
                                          thumbUri = phonesCursor
                                            .getString(thumbnailCollumIdx);
                                    }
                                    ExtraContactsLoaderEntry contact = contactsMap
                                            .get(contactId);
                                    // The first number not in the app creates the entry in its
                                    // sorted position.
                                    if (contact == null) {
                                        contact = new ExtraContactsLoaderEntry(
                                                contactId, displayName,
                                                phoneNumber, thumbUri);
                                        contactsMap.put(contactId, contact);
                                        newResult.add(contact);
                                    } else {
                                        // Further rows merge into the entry: extra numbers are
                                        // added once, and a missing name or thumbnail is filled
                                        // from this row.
                                        if (!contact.alreadyContact) {
                                            if (contact.displayName == null) {
                                                contact.displayName = displayName;
                                            }
                                            if (contact.thumbUri == null) {
                                                contact.thumbUri = thumbUri;
                                            }
                                            if (!contact.phoneNumbers
                                                    .contains(phoneNumber)) {
                                                contact.phoneNumbers
                                                        .add(phoneNumber);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                phonesCursor.close();
                // A cancelled scan keeps the previous result and count; DidUpdate is still sent so
                // listeners are told the scan is over.
                if (!needsToCancelUpdate()) {
                    mLastResult = newResult;
                    mContactsListNotInAppCount = newResult.size();
                } else {
                    if (mLastResult == null) {
                        mLastResult = new ArrayList<ExtraContactsLoader.ExtraContactsLoaderEntry>();
                    }
                }
                notify(ExtraContactsLoaderNotifyType.DidUpdate);
            }
        }

        // When reload is false this copy is made outside the lock, so it may reflect a scan that
        // finished just before.
        return new ArrayList<ExtraContactsLoaderEntry>(mLastResult);
    }

    /**
     * Returns a copy of the cached temporary users without scanning.
     */
    public List<User> getContactsListNotInAppAsUsers() {
        return getContactsListNotInAppAsUsers(false);
    }

    /**
     * Builds the jid from the entry's first number, for example "34600111222@" plus
     * Config.TEMP_CONTACTS_DOMAIN, so the entry needs at least one number. Only entries from the
     * four-argument constructor reach here, and they always have one. A missing thumbnail becomes
     * an empty photo string.
     */
    private static User createTempUserForEntry(
            ExtraContactsLoaderEntry contact) {
        User user = new User();
        user.setIsTemporary(true);
        user.setJid(contact.phoneNumbers.get(0)
                + "@" + Config.TEMP_CONTACTS_DOMAIN);
        user.setUsername(contact.displayName);
        user.setRealName(contact.displayName);
        user.setPhoneNumbers(contact.phoneNumbers);
        user.setPhoto(contact.thumbUri != null ? contact.thumbUri
                : "");
        user.setContactId(contact.contactId);
        user.setIsContact(false);

        return user;
    }

    /**
     * Notifies WillUpdateUsers, rescans contacts through the nested call (the lock is re-entrant),
     * then builds one temporary user per entry, keeping the scan's name order. mMappedUsers is
     * replaced even when the build was cancelled, so it then holds only the users made before the
     * cancel.
     */
    private List<User> getContactsListNotInAppAsUsers(
            boolean reload) {
        if (reload) {
            synchronized (this) {
                notify(ExtraContactsLoaderNotifyType.WillUpdateUsers);
                // reload is always true here, so this performs the full contact scan.
                List<ExtraContactsLoaderEntry> contacts = getContactsListNotInApp(reload);

                Map<String, String> mappedUsers = new HashMap<String, String>();
                List<User> newResult = new ArrayList<User>();
                if (!needsToCancelUpdate()) {
                    for (ExtraContactsLoaderEntry contact : contacts) {

                        if (!needsToCancelUpdate()) {
                            User user = createTempUserForEntry(contact);
                            user.setIsTypingUser(false);

                            mappedUsers
                                    .put(user.getJid(), user.getContactId());
                            newResult.add(user);
                        } else {
                            // Stop cycle
                            break;
                        }
                    }
                }
                // As with the contact list, a cancelled build keeps the previous users.
                if (!needsToCancelUpdate()) {
                    mLastAsUsersResult = newResult;
                } else {
                    if (mLastAsUsersResult == null) {
                        mLastAsUsersResult = new ArrayList<User>();
                    }
                }
                mMappedUsers = mappedUsers;
                notify(ExtraContactsLoaderNotifyType.DidUpdateUsers);
            }
        }
        // This copy is made outside the lock when reload is false.
        return new ArrayList<User>(mLastAsUsersResult);

    }

    /**
     * Takes a snapshot of the live listeners under the list lock, pruning cleared references, and
     * calls them outside the lock, so a listener may add or remove listeners during its callback
     * without deadlock.
     */
    private void notify(final ExtraContactsLoaderNotifyType notifyType) {
        final ExtraContactsLoader loader = this;
        final List<ExtraContactsLoaderListener> toNotify = new ArrayList<ExtraContactsLoaderListener>();
        synchronized (mListeners) {
            final List<WeakReference<ExtraContactsLoaderListener>> invalids = new ArrayList<WeakReference<ExtraContactsLoaderListener>>();
            for (final WeakReference<ExtraContactsLoaderListener> weakRef : mListeners) {
                ExtraContactsLoaderListener currentListener = weakRef.get();
                if (currentListener == null) {
                    Log.v(TAG, "Found invalid listener");
                    invalids.add(weakRef);
                } else {
                    toNotify.add(currentListener);
                }
            }
            mListeners.removeAll(invalids);
        }

        // With no live listeners no runnable is built or posted.
        if (toNotify.size() > 0) {
            Runnable runnable = null;
            if (notifyType == ExtraContactsLoaderNotifyType.WillUpdate) {
                runnable = new Runnable() {
                    @Override
                    public void run() {
                        for (ExtraContactsLoaderListener listener : toNotify) {
                            listener.extraContactsLoaderWillUpdate(loader);
                        }
                    }
                };
            } else if (notifyType == ExtraContactsLoaderNotifyType.DidUpdate) {
                runnable = new Runnable() {
                    @Override
                    public void run() {
                        for (ExtraContactsLoaderListener listener : toNotify) {
                            listener.extraContactsLoaderDidUpdate(loader);
                        }
                    }
                };
            } else if (notifyType == ExtraContactsLoaderNotifyType.WillUpdateUsers) {
                runnable = new Runnable() {
                    @Override
                    public void run() {
                        for (ExtraContactsLoaderListener listener : toNotify) {
                            listener.extraContactsLoaderWillUpdateUsers(loader);
                        }
                    }
                };
            } else if (notifyType == ExtraContactsLoaderNotifyType.DidUpdateUsers) {
                runnable = new Runnable() {
                    @Override
                    public void run() {
                        for (ExtraContactsLoaderListener listener : toNotify) {
                            listener.extraContactsLoaderDidUpdateUsers(loader);
                        }
                    }
                };
            }

            if (runnable != null) {
                // On the main thread the callbacks run at once; from the worker they are posted,
                // so they run later and may see a cache that has already changed.
                if (Looper.getMainLooper() == Looper.myLooper()) {
                    runnable.run();
                } 
                else {
                    new Handler(Looper.getMainLooper()).post(runnable);
                }

            }
        }
    }

    /**
     * Callbacks always arrive on the main thread, in the order Will, Did for contacts, nested
     * inside WillUsers, DidUsers for a full reload.
     */
    public interface ExtraContactsLoaderListener {
        public void extraContactsLoaderWillUpdate(ExtraContactsLoader loader);

        public void extraContactsLoaderDidUpdate(ExtraContactsLoader loader);

        public void extraContactsLoaderWillUpdateUsers(
                ExtraContactsLoader loader);

        public void extraContactsLoaderDidUpdateUsers(ExtraContactsLoader loader);
    }

    private enum ExtraContactsLoaderNotifyType {
        WillUpdate, DidUpdate, WillUpdateUsers, DidUpdateUsers
    }

    /**
     * Returns null when the stream cannot be opened, when the resolver gives no stream, or when
     * BitmapFactory cannot decode it; errors on close are ignored.
     */
    public static Bitmap getContactBitmapFromURI(Context context, Uri uri) {
        InputStream input;
        try {
            input = context.getContentResolver().openInputStream(uri);
            if (input == null) {
                return null;
            }
            try {
                return BitmapFactory.decodeStream(input);
            } finally {
                try {
                    input.close();
                } catch (IOException e) {
                }
            }
        } catch (FileNotFoundException e) {
        }
        return null;
    }

    /**
     * phoneNumber holds only the first number found, while phoneNumbers holds every distinct
     * number of the contact without the plus sign.
     */
    public class ExtraContactsLoaderEntry {

        public String displayName;
        public String phoneNumber;
        public List<String> phoneNumbers = null;
        public String thumbUri;
        public boolean alreadyContact = false;
        public String contactId;

        public ExtraContactsLoaderEntry(String contactId, String displayName,
                String phoneNumber, String photoUri) {
            this.displayName = displayName;
            this.phoneNumber = phoneNumber;
            this.thumbUri = photoUri;
            this.phoneNumbers = new ArrayList<String>(1);
            this.phoneNumbers.add(phoneNumber);
            this.contactId = contactId;
        }

        /**
         * Creates a placeholder with no name, number or thumbnail and an empty number list; the
         * scan only uses it for contacts flagged alreadyContact, and it never enters the results.
         */
        public ExtraContactsLoaderEntry(String contactId) {
            this.phoneNumbers = new ArrayList<String>();
            this.contactId = contactId;
        }

    }

    /**
     * Looks the jid up first in the cached users. If it is missing there but mMappedUsers knows
     * it, the contact's rows are re-read by lookup key and merged into one entry without the
     * app-contact filter. The rebuilt user's jid comes from the first valid number, so it can
     * differ from the requested jid. An unknown jid returns null. jid must not be null, and an
     * account must exist.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public User temporaryUserForJid(String jid) {
        User user = null;
        List<User> users = getContactsListNotInAppAsUsers();
        for (User userAux : users) {
            if (jid.equals(userAux.getJid())) {
                return userAux;
            }
        }

        // mMappedUsers stays null until the first users build, and in that case every jid not in
        // the cache gives null.
        String lookupContactId = mMappedUsers != null ? mMappedUsers.get(jid)
                : null;
        if (lookupContactId != null) {
            ExtraContactsLoaderEntry contact = null;

            Account account = RegisterManager.getInstance().getAccount();
            final String countryIso3166 = account.countryIso3166;
            final boolean cansIncludeThumbnail = Build.VERSION.SDK_INT >= 11 ? true
                    : false;
            final ContentResolver contentResolver = App.getInstance()
                    .getContentResolver();
            final Cursor phonesCursor = contentResolver
                    .query(Phone.CONTENT_URI,
                            cansIncludeThumbnail ? new String[] { Phone._ID,
                                    Phone.DISPLAY_NAME, Phone.NUMBER,
                                    Phone.LOOKUP_KEY,
                                    Phone.PHOTO_THUMBNAIL_URI } : new String[] {
                                    Phone._ID, Phone.DISPLAY_NAME, Phone.NUMBER,
                                    Phone.LOOKUP_KEY },
                            Phone.LOOKUP_KEY + "=?",
                            new String[] { lookupContactId }, null);
            // Cursor collumn indexes for the current cursor we are
            // scanning
            int phoneNumberCollumIdx = phonesCursor
                    .getColumnIndex(Phone.NUMBER);
            int displayNameCollumIdx = phonesCursor
                    .getColumnIndex(Phone.DISPLAY_NAME);
            int contactIdCollumIdx = phonesCursor
                    .getColumnIndex(Phone.LOOKUP_KEY);
            int thumbnailCollumIdx = -1;
            if (cansIncludeThumbnail) {
                    thumbnailCollumIdx = phonesCursor
                        .getColumnIndex(Phone.PHOTO_THUMBNAIL_URI);
            }

            while (phonesCursor.moveToNext()) {
                String phoneNumber = phonesCursor
                        .getString(phoneNumberCollumIdx);

                // Ensure we use the standard E164 format
                try {
                    phoneNumber = PhoneUtils
                            .tryToConvertPhoneNumberToFormat(phoneNumber,
                                    PhoneNumberUtil.PhoneNumberFormat.E164,
                                    countryIso3166);
                } catch (Exception e) {
                    phoneNumber = null;
                }

                if (phoneNumber != null) {
                    String contactId = phonesCursor
                            .getString(contactIdCollumIdx);
                    phoneNumber = phoneNumber.replace("+", "");

                    String displayName = phonesCursor
                            .getString(displayNameCollumIdx);
                    String thumbUri = null;
                    if (cansIncludeThumbnail) {
                        thumbUri = phonesCursor
                            .getString(thumbnailCollumIdx);
                    }

                    // The first row with a number that normalises creates the entry; later rows
                    // only add new numbers and fill a missing name or thumbnail.
                    if (contact == null) {
                        contact = new ExtraContactsLoaderEntry(contactId,
                                displayName, phoneNumber, thumbUri);
                    } else {
                        if (contact.displayName == null) {
                            contact.displayName = displayName;
                        }
                        if (contact.thumbUri == null) {
                            contact.thumbUri = thumbUri;
                        }
                        if (!contact.phoneNumbers.contains(phoneNumber)) {
                            contact.phoneNumbers.add(phoneNumber);
                        }
                    }
                }
            }
            phonesCursor.close();
            // If no row yields a usable number, a bare temporary user with the requested jid,
            // empty names and no phone numbers is returned.
            if (contact != null) {
                user = createTempUserForEntry(contact);
            } else {
                user = new User();
                user.setIsTemporary(true);
                user.setJid(jid);
                user.setUsername("");
                user.setRealName("");
                user.setPhoneNumbers(null);
                user.setPhoto("");
                user.setIsContact(false);
            }
        }
        return user;
    }

    /**
     * Scans the stored non-contact users and returns the first one that shares any phone number
     * with temporaryUser, or null if none does. temporaryUser's number list is walked for every
     * row, so it must not be null whenever such rows exist.
     */
    public User userForTemporaryUser(User temporaryUser) {
        User foundUser = null;
        List<String> phoneNumbers = temporaryUser.getPhoneNumbers();
        final Cursor usersCursor = User.getNotContacts();
        while (usersCursor
                .moveToNext()) {
            User appUser = User.loadFromCursor(usersCursor);
            List<String> appUserPhoneNumbers = appUser.getPhoneNumbers();
            for (String phoneNumber : phoneNumbers) {
                if (appUserPhoneNumbers.contains(phoneNumber)) {
                    foundUser = appUser;
                    break;
                }
            }
            // The inner break only leaves the number loop, so this check stops the row loop as
            // well.
            if (foundUser != null) {
                break;
            }
        }
        usersCursor.close();
        return foundUser;
    }

}
