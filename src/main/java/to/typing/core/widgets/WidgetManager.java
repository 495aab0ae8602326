/*
 * Routes XMPP traffic for chat widgets and keeps the local chat and ping-chat rows in step with
 * what is received and sent. Each newly created connection gets the singleton as a packet
 * listener, filtered to messages and presences with specific extensions. processPacket hands each
 * packet to one background thread. That thread routes it by extension to MUC invite or leave
 * handling, to new-contact roster handling, or to a registered Widget chosen by abbreviated widget
 * type and built reflectively as a Cloud9Message. After the widget stores the message,
 * updateIfNeeded queues a second task on the same thread, which refreshes the chat row and chooses
 * a system notification or an in-app vibrate and ringtone. Outgoing messages update the chat row
 * on the caller's thread before going to the connection set by configure or to the SMS sender.
 */
package to.typing.core.widgets;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.ConnectionCreationListener;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.SackablePacket;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.AndFilter;
import org.jivesoftware.smack.filter.OrFilter;
import org.jivesoftware.smack.filter.PacketExtensionFilter;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.XMPPError;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.muc.InvitationListener;
import org.jivesoftware.smackx.muc.MucInvitedUser;
import org.jivesoftware.smackx.muc.MucInviterUser;
import org.jivesoftware.smackx.muc.MucLeave;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.RoomUsersInfo;

import to.typing.App;
import to.typing.Log;
import to.typing.content_providers.contracts.ChatContract;
import to.typing.content_providers.contracts.MessageContract;
import to.typing.content_providers.contracts.PingMessageContract;
import to.typing.core.chat.Chat;
import to.typing.core.ping.PingChat;
import to.typing.core.user.User;
import to.typing.core.user.UserManager;
import to.typing.federation.RegisterManager;
import to.typing.sender.MySMSSender;
import to.typing.util.C9IMAudioDownloadManager;
import to.typing.util.MessageNotificationTask;

/**
 * One shared PacketListener. Every widget lookup goes through mRegisteredWidgets, which init fills
 * once per instance.
 */
public class WidgetManager implements PacketListener {

    /**
     * One worker thread, so packet tasks, roster calls and chat-row updates run one at a time in
     * submission order. A task queued from inside another task starts only after the current one
     * returns.
     */
    static final ExecutorService EXECUTOR_SERVICE = Executors.newSingleThreadExecutor();
    private static String TAG = WidgetManager.class.getSimpleName();
    /**
     * Created lazily by getInstance. It is also created as a side effect when a connection is
     * built, because the listener registration calls getInstance.
     */
    static WidgetManager mInstance = null;
    /**
     * Shared by every instance and set by configure. It is used for roster entries, room-user
     * lookups and sending, and stays null until configure is called.
     */
    protected static XMPPConnection mConnection = null;
    /**
     * Keyed by each widget's identifier. registerWidget refuses a second widget with the same key.
     */
    private Map<String, Widget> mRegisteredWidgets = new HashMap<String, Widget>();
    private Context mContext = null;
    /**
     * The ringtone and vibrator are fetched on the first ring and reused afterwards.
     */
    private Ringtone mRingTone;
    private Vibrator mVibrator;
    /**
     * Holds the room info from the latest subject lookup in updateChatIfNeeded. The invite branch
     * there uses a local variable of the same name instead.
     */
    private RoomUsersInfo roomUsersInfo;

    static {
        // Runs once, when the class is loaded, so only connections created after loading get this
        // listener and the invitation hook.
        App.addConnectionCreationListener(new ConnectionCreationListener() {
            public void connectionCreated(Connection connection) {
                XMPPConnection c = (XMPPConnection) connection;

                // Accepts a Message carrying any of the muc_inviter, w, muc_leave or nc
                // extensions, or a Presence carrying muc_leave. No other packet reaches
                // processPacket.
                PacketFilter filter = new OrFilter(
                        new AndFilter(new PacketTypeFilter(Message.class),
                                new OrFilter(
                                        new PacketExtensionFilter(
                                                "muc_inviter"),
                                        new OrFilter(
                                                new PacketExtensionFilter(
                                                        "w"),
                                                new OrFilter(
                                                        new PacketExtensionFilter(
                                                                "muc_leave"),
                                                        new PacketExtensionFilter(
                                                                "nc"))))),
                        new AndFilter(new PacketTypeFilter(Presence.class),
                                new PacketExtensionFilter(
                                        "muc_leave")));
                // Calling getInstance here builds the singleton, and so registers the widgets, the
                // first time a connection is created.
                c.addPacketListener(getInstance(), filter);

                MultiUserChat.addInvitationListener(connection,
                        new InvitationListener() {

                            public void invitationReceived(Connection conn,
                                    String room, String inviter, String reason,
                                    String password, Message message)
                            {
                                // The room object is created and not kept; no join happens here.
                                new MultiUserChat(conn,
                                        room);
                            }

                        });
            }
        });
    }

    /**
     * Private, so instances come only from getInstance. Construction registers the widgets against
     * the application context.
     */
    private WidgetManager() {
        init(App.getInstance());
    }

    /**
     * Stores the connection and makes sure the widget manager instance exists.
     */
    public static void configure(XMPPConnection con, Context ctx) {
        mConnection = con;
        getInstance();
    }

    /**
     * Synchronized so that two threads racing on first use still share one instance.
     */
    public static synchronized WidgetManager getInstance() {
        if (mInstance == null) {
            mInstance = new WidgetManager();
        }

        return mInstance;
    }

    private boolean inited = false;

    /**
     * Only the first call has any effect. A later call with another context neither replaces
     * mContext nor registers widgets again. Returns this so calls can be chained.
     */
    public synchronized WidgetManager init(Context context) {
        if (!inited) {
            inited = true;
            this.mContext = context;
            registerWidgets();
        }
        return this;
    }

    /**
     * Widgets are registered in list order. The first failure is logged, and the widgets after it
     * in the list are not registered, so lookups of their identifiers return null.
     */
    private void registerWidgets() {
        try {
            registerWidget(new TextWidget());
            registerWidget(new BingWidget());
            registerWidget(new CameraWidget());
            registerWidget(new GalleryWidget());
            registerWidget(new AudioWidget());
            registerWidget(new YoutubeWidget());
            registerWidget(new MUCWidget());
            registerWidget(new LikeWidget());
            registerWidget(new LocationWidget());
            registerWidget(new StickerWidget());
            registerWidget(new MusicVideoWidget());
        } catch (Exception e) {
            Log.e(TAG, "failed to register widget: " + e.getMessage());
        }

    }

    /**
     * Returns null when no widget uses that identifier.
     */
    public Widget getWidget(String widgetId) {
        return mRegisteredWidgets.get(widgetId);
    }

    /**
     * On a duplicate identifier this throws and leaves the earlier widget in place. The exception
     * message names the class already registered.
     */
    public void registerWidget(Widget widget) throws Exception {
        String widgetId = widget.getWidgetIdentifier();
        if (mRegisteredWidgets.containsKey(widgetId)) {
            Widget dup = mRegisteredWidgets.get(widgetId);
            throw new Exception(
                    "There's already an widget registered for the identifier:"
                            + widgetId + " widget with class name:"
                            + dup.getClass().getSimpleName());
        }
        mRegisteredWidgets.put(widgetId, widget);
    }

    /**
     * Called on the connection's listener thread. The work moves to EXECUTOR_SERVICE, so packets
     * are handled one at a time, in arrival order, off that thread. submit stores any exception in
     * the returned Future, which is dropped, so the RuntimeException below never reaches this
     * caller.
     */
    public void processPacket(final Packet packet) {
        Runnable processPacketTask = new Runnable() {

            public void run() {
                if (packet instanceof Presence) {
                    processPresence((Presence) packet);
                } else if (packet instanceof Message) {
                    processMessage((Message) packet);
                } else {
                    throw new RuntimeException(
                            "Unknow packet type to process:"
                                    + packet.getClass());
                }
            }
        };
        EXECUTOR_SERVICE.submit(processPacketTask);
    }

    /**
     * Only presences carrying muc_leave are acted on. An error with code 404 is treated as a
     * completed leave, so the presence is marked unavailable and the local room data is still
     * removed. Any other error returns with nothing deleted.
     */
    private void processPresence(Presence presence) {
        MucLeave leave = (MucLeave) presence.getExtension("muc_leave");
        if (leave != null) {
            // check for error
            XMPPError error = presence.getError();
            if (error != null) {
                Log.e(TAG, "error leaving muc: " + error);
                // if multi-user chat was not found, we still need to delete chat
                if (error.getCode() != 404) {
                    return;
                } else {
                    presence.setType(Presence.Type.unavailable);
                }
            }

            // delete chat room if user left the room
            ContentResolver cr = mContext.getContentResolver();
            // Removal happens only when the leaving user is this account. Another member's leave
            // presence changes nothing here.
            String appUserJid = RegisterManager.getInstance().getAccount()
                    .getJid();
            if (leave.getUserLeavingMuc().equals(appUserJid)) {
                // parseBareAddress drops the resource after the slash, giving the room key used in
                // both deletes.
                String room = StringUtils.parseBareAddress(presence.getFrom());
                // Removes the chat row first, then every stored message for the room.
                cr.delete(ChatContract.CONTENT_URI, "chat_with=?",
                        new String[] { room });
                cr.delete(MessageContract.CONTENT_URI,
                        "chat_with_jid=?",
                        new String[] { room });
                Log.d(TAG, "user leaved muc room: " + room);
            }
        }
    }

    /**
     * The roster call is queued as a separate task, so it runs after the current packet task
     * finishes. The sender's full from-address serves as both the entry's user and its display
     * name, with no groups.
     */
    private void processNewContactMessage(Message message) {
        // do processing in the background thread
        final String newContactJid = message.getFrom();
        Runnable newContactTask = new Runnable() {
            public void run() {
                try {
                    mConnection.getRoster().createEntry(newContactJid,
                            newContactJid, null);
                } catch (Exception e) {
                    Log.e(TAG, "Failed to add user " + newContactJid
                            + " as new contact", e);
                }
            }
        };
        EXECUTOR_SERVICE.submit(newContactTask);
    }

    /**
     * Builds the typed message without storing or routing it. Returns null when the message has no
     * w extension of the widget type, when no widget matches its abbreviated type, or when
     * building or parsing throws. The widget class needs a public no-argument constructor, since
     * getConstructor finds only public ones.
     */
    public Cloud9Message messageToCloud9Message(Message message) {
        Cloud9Message m = null;
        PacketExtension ext = message.getExtension("w", "w");
        if (ext != null && ext instanceof WidgetMessagePacketExtension) {
            WidgetMessagePacketExtension cExt = (WidgetMessagePacketExtension) ext;
            String widgetId = cExt.getAbbreviatedWidgetType();
            Widget widget = mRegisteredWidgets.get(widgetId);
            if (widget == null) {
                Log.e(TAG,
                        "no widget registered to handle message of widget identifier: "
                                + widgetId + " will ignore this message");
                m = null;
            } else {
                try {
                    Class<? extends Cloud9Message> c = widget.widgetClass();
                    Constructor<? extends Cloud9Message> constructor = c
                            .getConstructor();
                    m = constructor.newInstance();
                    m.initFromXMPPMessage(message);
                } catch (Exception e) {
                    Log.e(TAG, "unable to convert message to its widget message type:", e);
                    m = null;
                }
            }
        }
        return m;
    }

    /**
     * Extensions are checked in a fixed order: muc_inviter, then muc_leave, then nc, then w. A
     * message carrying both muc_leave and w therefore takes only the leave path. A message
     * matching none of them is dropped.
     */
    private void processMessage(Message message) {
        if (message.getExtension("muc_inviter") != null) {
            processMucInviteMessage(message);
        } else if (message.getExtension("muc_leave") != null) {
            processMucLeaveMessage(message);
        } else if (message.getExtension("nc") != null) {
            processNewContactMessage(message);
        } else {
            PacketExtension ext = message.getExtension("w", "w");

            if (ext != null && ext instanceof WidgetMessagePacketExtension) {

                String pid = message.getPacketID();
                ContentResolver cr = mContext.getContentResolver();
                // Skips echoes of this account's own MUC messages. If a row with the same packet
                // id is already stored as both a MUC message and mine, nothing more happens.
                Cursor checkExists = cr.query(
                        MessageContract.CONTENT_URI,
                        null,
                        "packet_id=? AND is_muc_message=? AND is_my_message=?",
                        new String[] { pid, "1", "1" },
                        null);
                // The cursor is closed on both the early-return path and the normal path.
                if (checkExists.getCount() > 0) {
                    Log.w(TAG,
                            "We received a message from us from a muc that we shouldn't because we already have it in db, ignoring it");
                    checkExists.close();
                    return;
                }
                checkExists.close();

                WidgetMessagePacketExtension cExt = (WidgetMessagePacketExtension) ext;
                String widgetId = cExt.getAbbreviatedWidgetType();
                Widget widget = mRegisteredWidgets.get(widgetId);
                if (widget == null) {
                    Log.e(TAG,
                            "no widget registered to handle message of widget identifier: "
                                    + widgetId + " will ignore this message");
                } else {
                    try {
                        @SuppressWarnings("unchecked")
                        Class<? extends Cloud9Message> c = widget
                                .widgetClass();
                        Constructor<? extends Cloud9Message> constructor = c
                                .getConstructor();
                        // Same reflective construction as messageToCloud9Message. A missing
                        // constructor or a parse failure lands in the catch below, and the message
                        // is not dispatched.
                        Cloud9Message m = constructor.newInstance();
                        m.initFromXMPPMessage(message);

                        // fetch the sender's profile if it isn't known yet
                        User user = new User(m.getChatWithJid());
                        if (m.isMucMessage()) {
                            user.setJid(m.getFrom());
                        }
                        ArrayList<User> users = new ArrayList<User>();
                        users.add(user);
                        UserManager.getInstance()
                                .fetchOnlyNewUsersProfileAsync(users, mContext);

                        // An error reply is not passed to the widget. The stored message is marked
                        // FAILED, and its sack packet and sack message rows are deleted, all keyed
                        // by packet id.
                        if (m.getType() == org.jivesoftware.smack.packet.Message.Type.error) {
                            final XMPPError error = m.getError();
                            Log.e(TAG, "error sending message" + error);
                            // set message state to failed
                            Cloud9Message.setMessageState(m.getPacketID(), Cloud9Message.MessageState.FAILED,
                                    cr);
                            // remove sack packet and sack message
                            SackablePacket.deleteSackPacket(cr, m.getPacketID());
                            SackablePacket.deleteSackMessage(cr, m.getPacketID());
                        }
                        else {
                            Log.d("WM","[PID: " + m.getPacketID()
                                    + "] From: " + m.getFrom() + " to: "
                                    + m.getTo() + " State: "
                                    + m.getMessageState());
                            // Control messages and ordinary chat messages go to different widget
                            // callbacks. Either way, the chat row is refreshed afterwards only if
                            // the widget asks for it.
                            if (!m.isWidgetControlMessage()) {
                                widget.receivedChatMessage(cr, m);
                            } else {
                                widget.receivedControlMessage(cr, m);
                            }

                            if (widget.shouldUpdateChat(m)) {
                                // Queued rather than run inline, so the widget's storage work has
                                // finished before the chat row is recomputed.
                                updateIfNeeded(m, cr);
                            }
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "unable to convert message to its widget message type:", e);
                    }
                }
            }
        }
    }

    /**
     * Chooses the ping table or the regular chat table at run time, on the worker thread. When
     * called from a packet task, the update runs after that task ends.
     */
    void updateIfNeeded(final Cloud9Message m, final ContentResolver cr) {
        EXECUTOR_SERVICE.submit(new Runnable() {

            public void run() {
                if (m.isPing()) {
                    updatePingIfNeeded(m, cr);
                } else {
                    updateChatIfNeeded(m, cr);
                }
            }
        });
    }

    /**
     * Refreshes the ping-chat row for the message's chat partner and picks one alert: a system
     * notification, an in-app vibrate plus ringtone, or none.
     */
    protected void updatePingIfNeeded(Cloud9Message m, ContentResolver cr) {
        String chatWith = m.getChatWithJid();
        PingChat chat = PingChat.loadPingChat(mContext, chatWith);
        String nameOfField = "chat_with_jid";

        // these values decide whether a notification or a ring follows
        boolean shouldCreatedNotification = false;
        boolean shouldNotifyChat = false;

        // my own message addressed to my own account
        boolean isFromMeToMe = m.isMyMessage()
                && m.getTo()
                        .equalsIgnoreCase(
                                RegisterManager.getInstance().getAccount()
                                        .getJid());
        // isFromMeToMe compares the recipient with this account's JID, ignoring case. Example: my
        // message to another user gives isNotMineOrIsMineAndFromMe false, so it neither raises the
        // unread count nor moves the received date. My message to myself counts like an incoming
        // one.
        boolean isNotMineOrIsMineAndFromMe = !m.isMyMessage()
                || isFromMeToMe;

        // A chat with no row yet always gets a notification, and its unread count is recounted
        // from stored ping messages rather than incremented.
        if (chat == null) {
            shouldCreatedNotification = true;
            chat = new PingChat();

            // resync unread messages count
            Cursor msgCountCursor = cr.query(
                    PingMessageContract.CONTENT_URI,
                    new String[] { "count(*)" },
                    nameOfField
                            + "=? AND "
                            + "widget_extension"
                            + " not like ? AND "
                            + "widget_extension"
                            + " not like ?",
                    new String[] {
                            chatWith,
                            "%"
                                    + Cloud9Message.MessageType.CUSTOM_MUC_INVITE
                                            .toString() + "%",
                            "%"
                                    + Cloud9Message.MessageType.CUSTOM_MUC_LEAVE
                                            .toString() + "%" }, null);
            // An empty cursor leaves the unread count unset here.
            if (msgCountCursor.moveToFirst()) {
                chat.unreadMessageCount = msgCountCursor.getInt(0);
            }
            msgCountCursor.close();

        } else {
            // For an existing chat, unread grows by one for each incoming or self-addressed
            // message.
            chat.unreadMessageCount = isNotMineOrIsMineAndFromMe ? chat.unreadMessageCount + 1
                    : chat.unreadMessageCount;
            // In the background the alert is always a notification. In the foreground a ring is
            // chosen, except for my own messages that are either sent to someone else or, when
            // sent to myself, still PROCESSING.
            if (App.inBackground()) {
                shouldCreatedNotification = true;
            } else {
                // no ring for my own messages, unless they were sent
                // to me and are no longer processing
                if (m.isMyMessage() && (!isFromMeToMe
                        || m.getMessageState() == Cloud9Message.MessageState.PROCESSING))
                    shouldNotifyChat = false;
                else
                    shouldNotifyChat = true;
            }
        }
        chat.withJid = chatWith;
        chat.lastMessage = m;
        // The received date moves only for incoming or self-addressed messages. The activity date
        // and packet id move for every message.
        if (isNotMineOrIsMineAndFromMe) {
            chat.setLastMessageReceivedDate(m.getDate());
        }
        chat.setLastMessageActivityDate(m.getDate());
        chat.setLastMessagePacketId(m.getPacketID());

        switch (m.getMessageType()) {
            case VIDEO:
            // An image or video already DELIVERED_TO_USER loses its notification; a ring chosen
            // above is unaffected.
            case IMAGE:
                // no new notification for media that was already delivered
                if (m.getMessageState() == Cloud9Message.MessageState.DELIVERED_TO_USER) {
                    shouldCreatedNotification = false;
                }
                break;
        }

        // The row is skipped only for my own message in a chat whose partner is this account and
        // which is not addressed to me. This comparison is case-sensitive, unlike isFromMeToMe.
        boolean chatWithIsNotWithMeOrWithMeFromMe = !chatWith
                .equals(RegisterManager.getInstance().getAccount().getJid())
                || isNotMineOrIsMineAndFromMe;
        if (chatWithIsNotWithMeOrWithMeFromMe) {
            chat.save(cr);
        }

        // Notification and ring exclude each other; when neither flag is set, nothing is
        // signalled.
        if (shouldCreatedNotification) {
            new MessageNotificationTask(mContext, m).start();
        } else {
            if (shouldNotifyChat) {
                // Uses the default notification sound, looked up once and cached in mRingTone.
                if (mRingTone == null) {
                    Uri notification = RingtoneManager
                            .getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                    mRingTone = RingtoneManager.getRingtone(mContext,
                            notification);
                }

                if (mVibrator == null) {
                    mVibrator = (Vibrator) mContext
                            .getSystemService(App.VIBRATOR_SERVICE);
                }

                // Vibrates for 500 ms every time. The ringtone starts only when it is not already
                // playing, so back-to-back messages do not restart it.
                if (mVibrator != null) {
                    mVibrator.vibrate(500);
                }

                if (mRingTone != null && !mRingTone.isPlaying()) {
                    Log.d("WM","[" + m.getPacketID() + "]PlayRingtone: " + m.getMessageState());
                    mRingTone.play();
                }
            }
        }

        // Any message with a song entry, except a video, starts a download of the entry's media
        // link, passing the message along to the download manager.
        if (m.hasSongEntry()
                && m.getMessageType() != Cloud9Message.MessageType.VIDEO) {
            // download the song
            ITunesSongEntry songEntry = m.getSongEntry();
            C9IMAudioDownloadManager.getInstance_2()
                    .download(Uri.parse(songEntry.mediaLink), null, m);
        }
    }

    /**
     * Refreshes the regular chat row for an SMS, one-to-one or MUC message and picks the alert.
     * SMS chats are keyed by phone number in chat_with_phone, the rest by JID in chat_with_jid.
     * nameOfField carries that choice into the unread recount.
     */
    void updateChatIfNeeded(Cloud9Message m, ContentResolver cr) {
        String chatWith = m.getChatWithJid();
        boolean isMuc = m.isMucMessage();
        Chat chat = null;
        String nameOfField;
        if (m.isSms()) {
            chatWith = m.getChatWithPhone();
            chat = Chat.loadChatWithPhone(mContext, chatWith);
            nameOfField = "chat_with_phone";
        } else {
            chat = Chat.loadChat(mContext, chatWith);
            nameOfField = "chat_with_jid";
        }

        // these values decide whether a notification or a ring follows
        boolean shouldCreatedNotification = false;
        boolean shouldNotifyChat = false;

        boolean isUpdate = false;

        // A new chat starts with a notification, and its unread count is recounted from stored
        // messages, leaving out MUC invite and leave entries. Unlike the ping path, an existing
        // chat's unread count is not changed here.
        if (chat == null) {
            shouldCreatedNotification = true;
            chat = new Chat();

            // resync unread messages count
            Cursor msgCountCursor = cr.query(
                    MessageContract.CONTENT_URI,
                    new String[] { "count(*)" },
                    nameOfField
                            + "=? AND "
                            + "widget_extension"
                            + " not like ? AND "
                            + "widget_extension"
                            + " not like ?",
                    new String[] {
                            chatWith,
                            "%"
                                    + Cloud9Message.MessageType.CUSTOM_MUC_INVITE
                                            .toString() + "%",
                            "%"
                                    + Cloud9Message.MessageType.CUSTOM_MUC_LEAVE
                                            .toString() + "%" }, null);
            if (msgCountCursor.moveToFirst()) {
                chat.unreadMessageCount = msgCountCursor.getInt(0);
            }
            msgCountCursor.close();
        } else {
            isUpdate = true;
            // unless registration is in progress, create a notification
            // when the chat is inactive or the application is in background
            if (RegisterManager.getInstance().isRegisterInProcess()
                    || (chat.isActive && !App.inBackground())) {
                // no ring for my own messages
                if (m.isMyMessage())
                    shouldNotifyChat = false;
                else
                    shouldNotifyChat = true;
            } else {
                shouldCreatedNotification = true;
            }
        }
        chat.isMuc = isMuc;
        if (m.isSms()) {
            chat.withPhoneNumber = chatWith;
        } else {
            chat.withJid = chatWith;
        }
        // The chat is marked opened, and its last date and packet id move for every message,
        // invites and leaves included.
        chat.isOpened = true;
        chat.setLastMessageDate(m.getDate());
        chat.setLastMessagePacketId(m.getPacketID());

        // Collects invitees newly added to the member list, keyed by JID, so their nick and photo
        // can seed user records.
        HashMap<String, MucInvitedUser> infoUsers = new HashMap<String, MucInvitedUser>();

        switch (m.getMessageType()) {
            case CUSTOM_MUC_LEAVE:
                // The cast needs the message to be a MUCInviteOrLeaveMessage, which is what
                // processMucLeaveMessage and processMucInviteMessage build.
                MUCInviteOrLeaveMessage mucleave = (MUCInviteOrLeaveMessage) m;
                MucLeave leave = mucleave.getLeave();
                chat.mMucUsers.remove(leave.getUserLeavingMuc());
                // A leave removes the leaving user from the member list and cancels the
                // notification; a ring chosen earlier still stands.
                shouldCreatedNotification = false;
                break;
            case CUSTOM_MUC_INVITE:
                MUCInviteOrLeaveMessage invite = (MUCInviteOrLeaveMessage) m;
                chat.muc_subject = invite.getMucSubject();
                // Invitees and the inviter are added only if absent, so repeated invites do not
                // duplicate members.
                for (MucInvitedUser user : invite.getInvitees()) {
                    if (!chat.mMucUsers.contains(user.getJid())) {
                        infoUsers.put(user.getJid(), user);
                        chat.mMucUsers.add(user.getJid());
                    }
                }

                if (!chat.mMucUsers.contains(invite.getInviterJID())) {
                    chat.mMucUsers.add(invite.getInviterJID());
                }

                // Only for a newly created chat: user records are requested for all members, then
                // the server's room list is merged in. This is a blocking query on the current
                // thread. A failure is logged, and the local list is kept.
                if (!isUpdate) {
                    createDummyUsersIfNeeded(chat.mMucUsers, infoUsers);
                    // the room users are only fetched when the chat is first created
                    String room = invite.getChatWithJid();
                    try {
                        RoomUsersInfo roomUsersInfo = MultiUserChat.getRoomUsers(mConnection, room);
                        for (String us : roomUsersInfo.users) {
                            if (!chat.mMucUsers.contains(us))
                                chat.mMucUsers.add(us);
                        }
                    } catch (XMPPException e) {
                        Log.e(TAG,
                                "got exception while attempting to get room users for invite to room:" + room, e);
                    }
                }

                // An invite notifies unless it is my own, overriding the choice made above.
                if (m.isMyMessage())
                    shouldCreatedNotification = false;
                else
                    shouldCreatedNotification = true;
                break;
        }
        // Regular messages from other MUC members add the sender's bare JID, so members whose
        // invite was never seen here still appear.
        if (m.isMucMessage() && !m.isMyMessage()
                && m.getMessageType() != Cloud9Message.MessageType.CUSTOM_MUC_INVITE
                && m.getMessageType() != Cloud9Message.MessageType.CUSTOM_MUC_LEAVE) {
            String j = StringUtils.parseBareAddress(m.getFrom());
            if (!chat.mMucUsers.contains(j)) {
                chat.mMucUsers.add(j);
            }
        }
        // While a MUC chat has no subject, every message triggers a room lookup and a user-record
        // request; once a subject is stored, this stops. A failure leaves the subject null, so the
        // next message tries again.
        if (chat.isMuc && chat.muc_subject == null) {
            createDummyUsersIfNeeded(chat.mMucUsers, infoUsers);
            // get MUC subject
            try {
                roomUsersInfo = MultiUserChat
                        .getRoomUsers(mConnection, chat.withJid);
                chat.muc_subject = roomUsersInfo.subject;
            } catch (Exception e) {
                Log.e(TAG, "failed to get roomUsersInfo", e);
            }
        }
        // A MUC chat whose key equals this account's own JID is not saved; every non-MUC chat is.
        if (!isMuc
                || !chatWith.equals(RegisterManager.getInstance().getAccount()
                        .getJid())) {
            chat.save(cr);
        }

        if (shouldCreatedNotification) {
            new MessageNotificationTask(mContext, m).start();
        } else {
            // Registration in progress blocks the ring even when shouldNotifyChat is set.
            if (shouldNotifyChat
                    && !RegisterManager.getInstance().isRegisterInProcess()) {
                if (mRingTone == null) {
                    Uri notification = RingtoneManager
                            .getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                    mRingTone = RingtoneManager.getRingtone(mContext,
                            notification);
                }

                if (mVibrator == null) {
                    mVibrator = (Vibrator) mContext
                            .getSystemService(App.VIBRATOR_SERVICE);
                }

                if (mVibrator != null) {
                    mVibrator.vibrate(500);
                }

                // play the ringtone if it was found and isn't already playing,
                // otherwise print error
                if (mRingTone != null && !mRingTone.isPlaying()) {
                    mRingTone.play();
                }
                else {
                    // Also logged when the ringtone is merely already playing, not only when none
                    // was found.
                    Log.e(TAG, "Could not play ringtone");
                }
            }
        }
    }

    /**
     * Builds user records for profile fetching. Invitees come first with their nick and photo,
     * then every member JID with only the JID set, all marked as non-contacts. How overlapping
     * records merge depends on User equality, and which profiles are actually fetched is up to
     * UserManager.
     */
    private void createDummyUsersIfNeeded(ArrayList<String> mucUsers,
            HashMap<String, MucInvitedUser> infoUsers)
    {
        HashSet<User> users = new HashSet<User>();
        // create dummy user
        for (MucInvitedUser uInvitedUser : infoUsers.values()) {
            User user = new User();
            user.setJid(uInvitedUser.getJid());
            user.setUsername(uInvitedUser.getNick());
            user.setPhoto(uInvitedUser.getPhoto());
            // set of members that aren't contact members that we add here
            user.setIsContact(false);
            users.add(user);
        }

        for (String jid : mucUsers) {
            User user = new User();
            user.setJid(jid);
            // set of members that aren't contact members that we add here
            user.setIsContact(false);
            users.add(user);
        }
        UserManager.getInstance().fetchOnlyNewUsersProfileAsync(users,
                mContext);
    }

    /**
     * Turns a raw muc_leave message into a MUC widget message. A widget extension typed
     * CUSTOM_MUC_LEAVE is attached to the packet before initFromXMPPMessage, so parsing sees a
     * widget message. The leave detail is set afterwards.
     */
    private void processMucLeaveMessage(Message message) {
        MUCInviteOrLeaveMessage cloudMessage = new MUCInviteOrLeaveMessage();
        WidgetMessagePacketExtension extension = new WidgetMessagePacketExtension();
        extension.mMessage = cloudMessage;
        cloudMessage.setWidgetMessageExtension(extension);
        extension.setWidgeType(Cloud9Message.WidgetType.MUC);
        extension.setMessageType(Cloud9Message.MessageType.CUSTOM_MUC_LEAVE);
        message.addExtension(extension);
        cloudMessage.initFromXMPPMessage(message);

        MucLeave leave = (MucLeave) message.getExtension("muc_leave");
        cloudMessage.setLeave(leave);
        ContentResolver cr = mContext.getContentResolver();
        // Uses the widget registered under "m". As in processMessage, the chat update is queued
        // and runs after this task.
        Widget widget = mRegisteredWidgets.get("m");
        widget.receivedChatMessage(cr, cloudMessage);

        if (widget.shouldUpdateChat(cloudMessage)) {
            updateIfNeeded(cloudMessage, cr);
        }
    }

    /**
     * Same synthesis as the leave path, typed CUSTOM_MUC_INVITE. Every MucInvitedUser extension on
     * the packet becomes an invitee, in packet order, and the muc_inviter extension becomes the
     * inviter.
     */
    private void processMucInviteMessage(Message message) {
        MUCInviteOrLeaveMessage cloudMessage = new MUCInviteOrLeaveMessage();
        WidgetMessagePacketExtension extension = new WidgetMessagePacketExtension();
        extension.mMessage = cloudMessage;
        cloudMessage.setWidgetMessageExtension(extension);
        extension.setWidgeType(Cloud9Message.WidgetType.MUC);
        extension.setMessageType(Cloud9Message.MessageType.CUSTOM_MUC_INVITE);
        message.addExtension(extension);
        cloudMessage.initFromXMPPMessage(message);

        MucInviterUser inviter = (MucInviterUser) message
                .getExtension("muc_inviter");
        cloudMessage.setInviter(inviter);

        ArrayList<MucInvitedUser> invitees = new ArrayList<MucInvitedUser>();
        for (PacketExtension ext : message.getExtensions()) {
            if (ext instanceof MucInvitedUser) {
                MucInvitedUser invited = (MucInvitedUser) ext;
                invitees.add(invited);
            }
        }
        cloudMessage.setInvitees(invitees);
        ContentResolver cr = mContext.getContentResolver();
        Widget widget = mRegisteredWidgets.get("m");
        widget.receivedChatMessage(cr, cloudMessage);

        if (widget.shouldUpdateChat(cloudMessage)) {
            updateIfNeeded(cloudMessage, cr);
        }
    }

    /**
     * Runs on the caller's thread: the chat row is updated, then the message is sent.
     */
    public void sendChatMessageTroughtXMPP(final Cloud9Message m) {
        sendChatMessageTroughtXMPPSync(m);
    }

    /**
     * Updates the local chat row for an outgoing message without sending it. Ping messages go to
     * the ping table; the rest go to the chat table, keyed by JID or, when there is none, by phone
     * number.
     */
    public void processMessageForSending(Cloud9Message m) {
        ContentResolver cr = mContext.getContentResolver();
        String chatWith = m.getChatWithJid();
        String textWith = m.getChatWithPhone();
        if (m.isPing()) {
            processMessageForSendingToPing(m, cr, chatWith);
        } else {
            processMessageForSendingToChat(m, cr, chatWith, textWith);
        }
    }

    /**
     * Loads or creates the ping chat. The message must carry a w WidgetMessagePacketExtension
     * whose abbreviated type is registered, and the row is saved only when that widget asks for
     * it.
     */
    private void processMessageForSendingToPing(Cloud9Message m,
            ContentResolver cr, String chatWith)
    {
        PingChat chat = PingChat.loadPingChat(mContext, chatWith);
        if (chat == null) {
            chat = new PingChat();
            chat.withJid = chatWith;
        }
        // messages carrying the "C" extension don't update the last message info
        if (m.getExtension("C") == null) {
            chat.setLastMessagePacketId(m.getPacketID());
            chat.setLastMessageActivityDate(m.getDate());
        }
        PacketExtension ext = m.getExtension("w", "w");
        WidgetMessagePacketExtension cExt = (WidgetMessagePacketExtension) ext;
        String widgetId = cExt.getAbbreviatedWidgetType();
        Widget w = this.getWidget(widgetId);
        if (w.shouldUpdateChat(m)) {
            chat.save(cr);
        }
    }

    private void processMessageForSendingToChat(Cloud9Message m,
            ContentResolver cr, String chatWith, String textWith)
    {
        // A non-null JID takes precedence; the phone number is used only when chatWith is null. At
        // least one of the two must be non-null, or chat stays null below.
        Chat chat = null;
        if (chatWith != null) {
            chat = Chat.loadChat(mContext, chatWith);
        } else {
            chat = Chat.loadChatWithPhone(mContext, textWith);
        }
        // create the chat if none exists yet
        if (chat == null && chatWith != null) {
            chat = new Chat();
            chat.withJid = chatWith;
        }
        if (chat == null && textWith != null) {
            chat = new Chat();
            chat.withPhoneNumber = textWith;
        }
        // messages carrying the "C" extension don't update the last message info
        if (m.getExtension("C") == null) {
            chat.setLastMessagePacketId(m.getPacketID());
            chat.setLastMessageDate(m.getDate());
        }
        // The MUC flag is re-derived from the message on every send.
        chat.isMuc = m.isMucMessage();
        PacketExtension ext = m.getExtension("w", "w");
        WidgetMessagePacketExtension cExt = (WidgetMessagePacketExtension) ext;
        String widgetId = cExt.getAbbreviatedWidgetType();
        Widget w = this.getWidget(widgetId);
        if (w.shouldUpdateChat(m)) {
            chat.save(cr);
        }
    }

    /**
     * Order matters: the chat row is written before the message goes out on mConnection, which
     * configure must have set.
     */
    private void sendChatMessageTroughtXMPPSync(Cloud9Message m) {
        processMessageForSending(m);
        mConnection.sendMessage(m);
    }

    /**
     * Same order for SMS: the chat row first, then MySMSSender.
     */
    public void sendSMSChatMessage(Context context, SmsMessage sms) {
        processMessageForSending(sms);
        MySMSSender.send(context, sms);
    }

    /**
     * Handles SMS messages, which bypass the widget and ping paths. The chat row, including a new
     * chat's unread recount, is computed before this message is saved.
     */
    public void processSms(SmsMessage message, ContentResolver cr) {
        updateChatIfNeeded(message, cr);
        message.save(cr);
    }
}
