package to.typing.ui.ping;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.widget.CursorAdapter;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.makeramen.RoundedImageView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import to.typing.Log;
import to.typing.R;
import to.typing.core.ping.PingChat;
import to.typing.core.user.UserManager;
import to.typing.core.widgets.Cloud9Message;
import to.typing.util.ImageUtils;
import to.typing.util.Utils;

/**
 * Cursor adapter for the ping chat list. It also keeps two in-memory maps keyed by chat JID: a
 * last time and a typing flag. Both are stored as strings.
 */
public class PingListAdapter extends CursorAdapter {
    private static final String TAG = "PingListAdapter";

    private LayoutInflater mInflater = null;
    private DisplayImageOptions mDisplayOptions = null;
    private ImageLoader mImageLoader = null;
    private Context mContext;
    /**
     * Values are decimal longs written by setLastTimePingChat, or "0" when a chat is first bound.
     */
    private Map<String, String> pingChatsTimes = new HashMap<>();
    /**
     * "1" shows the typing indicator and "0" hides it.
     */
    private Map<String, String> pingChatsShowTimes = new HashMap<>();
    private UserManager userManager;

    @SuppressWarnings("deprecation")
    public PingListAdapter(Context context, Cursor c, boolean autoRequery) {
        super(context, c, autoRequery);

        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mImageLoader = ImageLoader.getInstance();
        int drawableNoPhoto = Utils.getResourceId(context, R.attr.theme_DrawableNoPhotoPings);
        mDisplayOptions = ImageUtils.getBasicImageDisplayOptions(drawableNoPhoto);

        mContext = context;
        userManager = UserManager.getInstance();
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // The holder was attached in newView.
        PingListViewHolder holder = (PingListViewHolder) view.getTag();

        PingChat chat = PingChat.loadFromCursor(cursor, context);
        holder.chat = chat;

        String photoURL = "";
        String userName = "";

        if (chat != null && chat.user != null) {
            photoURL = chat.user.getPhotoURL();
            userName = chat.user.getName();
        }

        // Bind user name
        holder.usernameTextView.setText(userName, TextView.BufferType.SPANNABLE);

        // The default colour is statusColor. Only a failed own message or an unread screenshot
        // changes it.
        String state = null;
        int colorstatus = holder.statusColor;
        Drawable image = null;
        // Rows are recycled, so the badge and background are reset before each branch decides
        // whether to show them.
        holder.unreadCountHolder.setVisibility(View.GONE);
        holder.userPhotoImageViewBackground.setVisibility(View.GONE);

        // With nothing unread, the label describes the last message. A screenshot label wins.
        // Delivery states are shown only for own messages.
        if (chat.unreadMessageCount == 0) {
            Cloud9Message currentHandlingMessage = chat.lastMessage;
            // currentHandlingMessage was read before this call. A message recovered here is
            // therefore used only for the date further down.
            handleLastMessageMissing(chat, currentHandlingMessage);

            // Hide loading icon
            holder.loadingImage.setVisibility(View.GONE);
            boolean isMyMessage = (currentHandlingMessage != null) && currentHandlingMessage
                    .isMyMessage();
            if (currentHandlingMessage != null && currentHandlingMessage.isScreenShot()) {
                state = mContext.getResources().getString(R.string.screenshoot);
            } else if (isMyMessage) {
                switch (currentHandlingMessage.getMessageState()) {
                    case FAILED:
                        state = mContext.getResources().getString(R.string.ping_download_failed);
                        colorstatus = holder.failedColor;
                        image = mContext.getResources().getDrawable(
                                R.drawable.c9im_ping_failed_icon);
                        break;
                    case PROCESSING:
                        state = mContext.getResources().getString(R.string.sending_ping);
                        holder.loadingImage.setVisibility(View.VISIBLE);
                        break;
                    case RECEIVED_SERVER_ACK:
                    case RECEIVED_FINAL_SERVER_ACK:
                        state = mContext.getResources().getString(R.string.Sent);
                        break;
                    case DELIVERED_TO_USER:
                        state = mContext.getResources().getString(R.string.Delivered);
                        break;
                    case READED_BY_USER:
                        state = mContext.getResources().getString(R.string.Read);
                        break;
                    // Messages from server history get no state label.
                    case SERVER_HISTORY:
                        state = null;
                        break;
                    default:
                        break;
                }
            }
            holder.stateTextView.setVisibility(state == null ? View.GONE : View.VISIBLE);
            holder.stateTextView.setText(state);
        } else {
            // With unread messages, the row describes the first unread message.
            Cloud9Message currentHandlingMessage = chat.firstToReadMessage;
            if (currentHandlingMessage != null) {
                boolean isProcessing = (chat.firstToReadMessage.getMessageState() == Cloud9Message.MessageState.PROCESSING);

                if (isProcessing) {
                    holder.stateTextView.setVisibility(View.VISIBLE);
                    holder.stateTextView.setText(mContext.getResources().getString(
                            R.string.loading_new));
                    // Show loading icon if the download is in progress
                    holder.loadingImage.setVisibility(View.VISIBLE);
                } else {
                    // TODO handle other messages states
                    holder.stateTextView.setVisibility(View.GONE);
                    holder.loadingImage.setVisibility(View.GONE);
                }

                // The count badge appears only for two or more unread messages.
                if (chat.unreadMessageCount > 1) {
                    holder.unreadCountHolder.setVisibility(View.VISIBLE);
                    holder.unreadCountTextView.setText(String.valueOf(chat.unreadMessageCount));
                    holder.userPhotoImageViewBackground.setVisibility(View.VISIBLE);
                }

                // Bind ping image except for video and audio messages
                Cloud9Message.MessageType type = currentHandlingMessage.getMessageType();
                // Video and audio messages get no ping icon.
                if (type == Cloud9Message.MessageType.VIDEO || type == Cloud9Message.MessageType.AUDIO) {
                    image = null;
                } else {
                    image = holder.pingNew;
                }
                boolean isScreenShot = currentHandlingMessage.isScreenShot();
                // The screenshot label is applied only while no download spinner is showing, so
                // "loading new" takes precedence.
                if (isScreenShot && holder.loadingImage.getVisibility() == View.GONE) {
                    holder.stateTextView.setVisibility(View.VISIBLE);
                    holder.stateTextView.setText(mContext.getResources().getString(
                            R.string.screenshoot));
                    colorstatus = holder.primaryColor;
                }

            }
        }
        
        holder.pingImageView.setImageDrawable(image);

        holder.stateTextView.setTextColor(colorstatus);
        // The date and the spinner share one slot. The date is shown only when the spinner is
        // hidden.
        int loadingImageVisibility = holder.loadingImage.getVisibility();
        holder.dateTextView.setVisibility(loadingImageVisibility == View.GONE ? View.VISIBLE
                : View.GONE);
        // Bind message date
        Cloud9Message latestMessage = chat.lastMessage;
        if (latestMessage != null) {
            // In an English locale, 14:05 on 3 March renders as "14:05 PM 03 Mar."
            holder.dateTextView.setText(DateFormat.format("k:mm a dd MMM'.'", latestMessage.getDate()));
        } else {
            holder.dateTextView.setText(null);
        }

        // A fresh animation is attached on every bind. It runs only while the spinner is visible,
        // and is otherwise cancelled and detached so a recycled row does not keep spinning.
        holder.loadingImage
                .setAnimation(AnimationUtils.loadAnimation(mContext, R.anim.rotate_indefinitely));

        if (holder.loadingImage.getVisibility() == View.VISIBLE) {
            holder.loadingImage.getAnimation().startNow();
        } else {
            holder.loadingImage.getAnimation().cancel();
            holder.loadingImage.getAnimation().reset();
            holder.loadingImage.setAnimation(null);
        }

        mImageLoader.displayImage(photoURL, holder.userPhotoImageView, mDisplayOptions,
                ImageUtils.getBasicImageLoadingListener("PingListAdapter"));

        if (userManager != null && chat.user != null && userManager.isUserWithJidBlocked(chat.user.getJid())) {
            holder.userViewBlock.setVisibility(View.VISIBLE);
        } else {
            holder.userViewBlock.setVisibility(View.GONE);
        }
        
        // Every bound chat is registered with "0" if it has not been seen yet, so getAllChatsWith
        // covers all bound chats. An existing value is written back unchanged.
        String lasttime = pingChatsTimes.get(chat.withJid);
        if (lasttime == null) {
            pingChatsTimes.put(chat.withJid, "0");
        } else {
            pingChatsTimes.put(chat.withJid, lasttime);
        }

        // An unseen chat defaults to not typing. Any value other than "0" shows the indicator.
        String showTime = pingChatsShowTimes.get(chat.withJid);
        if (showTime == null) {
            showTime = "0";
            pingChatsShowTimes.put(chat.withJid, showTime);
            showIsTyping(false, holder);
        } else if (showTime.equals("0")) {
            showIsTyping(false, holder);
        } else {
            showIsTyping(true, holder);
        }
    }

    /**
     * When the chat row carries no last message, this looks it up by packet id through the content
     * resolver. chat.lastMessage stays null if no id or no message is found.
     */
    private void handleLastMessageMissing(PingChat chat, Cloud9Message currentHandlingMessage) {
        if (chat.lastMessage == null) {
            // Try to load the last message by its packet id
            Log.e(TAG, "The last message was not loaded into ping chat. The message packetId is "
                    + (currentHandlingMessage != null ? currentHandlingMessage.getPacketID() : null));
            String lastMessagePacketId = chat.getLastMessagePacketId();
            Log.e(TAG, "The last message was not loaded into ping chat. The message packetId is "+lastMessagePacketId);
            if (lastMessagePacketId != null) {
                Cloud9Message messageLast = Cloud9Message.getMessageWithPacketId(lastMessagePacketId, mContext.getContentResolver());
                if (messageLast != null) {
                    chat.lastMessage = messageLast;
                    Log.e(TAG, "The last message was not loaded into ping chat but it was loaded by aditional logic. The message packetId is "+messageLast.getPacketID());
                }
            }
        }
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // Inflates a row and caches its child views in a holder. The typing and unread backgrounds
        // in the layout must be GradientDrawables for the casts below to succeed.
        View row = mInflater.inflate(R.layout.ping_fragment_row, parent, false);

        PingListViewHolder holder = new PingListViewHolder(context);
        holder.layout = (RelativeLayout) row.findViewById(R.id.ping_list_main);
        holder.userPhotoImageView = (ImageView) row.findViewById(R.id.user_photo);
        holder.userPhotoImageViewBackground = (RoundedImageView) row
                .findViewById(R.id.user_photo_background);
        holder.userPhotoImageViewBackground.mutateBackground(true);
        holder.userPhotoImageViewBackground.setCornerRadius(Utils.convertDpToPixel(98, mContext));
        holder.userPhotoImageViewBackground.setBackgroundColor(Utils.getColorFromTheme(mContext,
                R.attr.theme_ColorPrimary));
        holder.userViewBlock = row.findViewById(R.id.user_photo_block);
        holder.backgroundIsTyping = (ImageView) row.findViewById(R.id.background_is_typing);
        holder.isTypingTextView = (TextView) row.findViewById(R.id.is_typing_textview);
        holder.unreadCountHolder = (RelativeLayout) row.findViewById(R.id.unread_count_holder);
        holder.unreadCountBackground = (ImageView) row.findViewById(R.id.unread_count_background);
        holder.unreadCountTextView = (TextView) row.findViewById(R.id.unread_count_textview);
        holder.usernameTextView = (TextView) row.findViewById(R.id.username);
        holder.dateTextView = (TextView) row.findViewById(R.id.date);
        holder.stateTextView = (TextView) row.findViewById(R.id.message_state);
        holder.pingImageView = (ImageView) row.findViewById(R.id.image_ping);
        holder.loadingImage = (ImageView) row.findViewById(R.id.loading_spinner);

        GradientDrawable circle = (GradientDrawable) holder.backgroundIsTyping.getBackground();
        circle.setColor(holder.primaryColor);

        GradientDrawable circleUnread = (GradientDrawable) holder.unreadCountBackground
                .getBackground();
        circleUnread.setColor(holder.primaryColor);
        row.setTag(holder);

        return row;
    }

    /**
     * Returns -1 for a chat that is not in the map. A chat that was bound but never given a time
     * returns 0.
     */
    public long getLastTimePingChat(String chatwith) {
        long result = -1;
        String sRes = pingChatsTimes.get(chatwith);
        if (sRes != null) {
            result = Long.parseLong(sRes);
        }
        return result;
    }

    public void setLastTimePingChat(String chatwith, long time) {
        pingChatsTimes.put(chatwith, String.valueOf(time));
    }

    /**
     * The flag only shows on the next bind of the row. The chat is then reloaded and saved again
     * under the given JID.
     */
    public void setPingChatIsTyping(boolean value, String chatwith) {
        pingChatsShowTimes.put(chatwith, (value ? "1" : "0"));
        PingChat pc = PingChat.loadPingChat(mContext, chatwith);
        if (pc != null) {
            pc.withJid = chatwith;
            pc.save(mContext.getContentResolver());
        }
    }

    /**
     * Taps on the rows of the fragment's list go to its onItemClick, which reads the row's
     * PingListViewHolder tag; long presses stay with the list's own listener.
     */
    public void setPingsFragment(PingsFragment fragment) {
        ((AdapterView<?>) fragment.getView().findViewById(R.id.pings_fragment_list))
                .setOnItemClickListener(fragment);
    }

    /**
     * This is the map's live key view, so later binds and setLastTimePingChat calls show up in it.
     */
    public Set<String> getAllChatsWith() {
        return pingChatsTimes.keySet();
    }

    private void showIsTyping(boolean value, PingListViewHolder holder) {
        if (value) {
            holder.isTypingTextView.setVisibility(View.VISIBLE);
            holder.backgroundIsTyping.setVisibility(View.VISIBLE);
        } else {
            holder.isTypingTextView.setVisibility(View.GONE);
            holder.backgroundIsTyping.setVisibility(View.GONE);
        }
    }
}
