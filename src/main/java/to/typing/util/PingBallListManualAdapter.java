/*
 * Feeds a ListView with at most two rows, the own account and its team, whose jids come from
 * RegisterManager at construction. getView reuses or inflates a row through newView, which caches
 * its child views and fixed styling in a PingListViewHolder tag, and bindView then fills that row
 * from the User found by jid. Rows alternate background colors, and a tap on a row is passed to
 * the attached PingsFragment. Separate maps keep a last time and a typing flag per other party's
 * jid; setPingChatIsTyping also saves the loaded PingChat.
 */
package to.typing.util;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.makeramen.RoundedImageView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import to.typing.Log;
import to.typing.R;
import to.typing.core.ping.PingChat;
import to.typing.core.user.User;
import to.typing.core.user.UserManager;
import to.typing.core.widgets.Cloud9Message;
import to.typing.federation.RegisterManager;
import to.typing.ui.ping.PingListViewHolder;
import to.typing.ui.ping.PingsFragment;

/**
 * The adapter for the PingBallList and its sections.
 *
 *
 */
public class PingBallListManualAdapter extends BaseAdapter {
    private static final String TAG = "PingListManualAdapter";

    private static final int PADDING_PX_FOR_STAGGERED_VIEW = 310;

    protected Context mContext = null;

    private LayoutInflater mInflater = null;

    private DisplayImageOptions mDisplayOptions = null;

    private ImageLoader mImageLoader = null;

    /**
     * Last activity time per jid, stored as decimal strings and parsed back by
     * getLastTimePingChat.
     */
    private Map<String, String> pingChatsTimes = new HashMap<String, String>();

    /**
     * Typing flag per jid, "1" or "0", written by setPingChatIsTyping.
     */
    private Map<String, String> pingChatsShowTimes = new HashMap<String, String>();

    // jids of the own user and of the team
    private List<String> userJids = new ArrayList<String>();
    private UserManager userManager;
    private PingsFragment mFragment;
    String mSelfJid;
    String mTeamJid;
    /**
     * When true, every row uses the cyan color; when false, odd positions use the pink one.
     */
    boolean startWithOddPosition;

    /**
     * Reads the account jids immediately, so an account must be registered before the adapter is
     * built.
     */
    public PingBallListManualAdapter(Context context) {
        super();
        mContext = context;
        mInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        mImageLoader = ImageLoader.getInstance();
        int drawableNoPhoto = Utils.getResourceId(context, R.attr.theme_DrawableNoPhotoPings);
        mDisplayOptions = ImageUtils.getBasicImageDisplayOptions(drawableNoPhoto);
        mContext = context;
        userManager = UserManager.getInstance();
        mSelfJid = RegisterManager.getInstance().getAccount().getJid();
        mTeamJid = RegisterManager.getInstance().getAccount().getTeamJid();
        userJids.add(mSelfJid);
        userJids.add(mTeamJid);
        
        startWithOddPosition=false;
    
    }
    
    /**
     * Rebuilds the row list in fixed order, self before team, so with only the team enabled it
     * sits at position 0; notifyDataSetChanged makes the list redraw.
     */
    public void changeStatusOfJids(boolean enableSelfFakeUser, boolean enableSelfFakeTeam)
    {
        
        userJids.clear();
        if (enableSelfFakeUser)
            userJids.add(mSelfJid);
        if (enableSelfFakeTeam)
            userJids.add(mTeamJid);
        this.notifyDataSetChanged();
    }
    
    public void setPingsFragment(PingsFragment pfs)
    {
        this.mFragment = pfs;
    }
    
    public void setStartWithOddPosition(boolean oddPosition)
    {
        startWithOddPosition=oddPosition;
        this.notifyDataSetChanged();
    }
    
    
    /**
     * 0, 1 or 2, depending on which jids are enabled.
     */
    public int getCount() {
        return userJids.size();
    }

    /**
     * May return null when no User exists for the jid; bindView then shows an empty name and photo
     * URL.
     */
    public Object getItem(int position) {
        String jid = userJids.get(position);
        User user = User.findByJid(jid);
        return user;
    }

    public long getItemId(int position) {
        return position;
    }
  
    /**
     * Expects a view made by newView, since it reads the PingListViewHolder from the tag. Each
     * call resets the optional parts of the row, because a recycled row may still carry state from
     * its previous position.
     */
    public void bindView(View view, Context context, User user, int position) {
        PingListViewHolder holder = (PingListViewHolder) view.getTag();
        String photoUrl = "";
        String name = "";
        
        if (user != null ){
            name = user.getName();
            photoUrl = user.getPhotoURL(); 
        }

        // Set data
        holder.usernameTextView.setText(cutUsername(name), TextView.BufferType.SPANNABLE);

        // Example: position 1 with startWithOddPosition false gets the pink background, positions
        // 0 and 2 the cyan one; with the flag true every position gets cyan.
        boolean isRight = (position % 2 == 1 && !startWithOddPosition);
        if (isRight) {
            holder.userPhotoImageViewBackground.setBackgroundColor(Color.parseColor("#ff2480"));
        } else {
            holder.userPhotoImageViewBackground.setBackgroundColor(Color.parseColor("#00ffff"));
        }
       
        // Putting the holder on the layout lets the fragment read it from the clicked view, since
        // the position passed to onItemClick is always 0.
        holder.layout.setTag(view.getTag());
        holder.layout.setOnClickListener( new View.OnClickListener(){
            public void onClick(View v) 
            {
                if (mFragment != null)
                {
                    mFragment.onItemClick(null, v, 0, 0l);
                }
            }
         });
      
        int colorstatus = holder.statusColor;

        // Unread count
        holder.unreadCountHolder.setVisibility(View.GONE);
        // Draw photo
        holder.userPhotoImageViewBackground.setVisibility(View.VISIBLE);
        holder.backgroundIsTyping.setVisibility(View.GONE);
        holder.isTypingBalls.setVisibility(View.GONE);
        holder.unreadCountTextView.setVisibility(View.GONE);
        
        holder.unreadCountType.setImageDrawable(null);
        holder.unreadCountType.setVisibility(View.GONE);
        holder.pingImageView.setImageDrawable(null);

        // Status text
      
        holder.stateTextView.setTextColor(colorstatus);
       
        int loadingImageVisibility = holder.loadingImage.getVisibility();
        // The date is shown only when the spinner is hidden; the spinner's own visibility is not
        // changed here.
        holder.dateTextView.setVisibility(loadingImageVisibility == View.GONE ? View.VISIBLE : View.GONE);
        holder.dateTextView.setText(null);
        // A fresh rotation is attached on each bind; it is started when the spinner is visible and
        // otherwise cancelled and removed, so a hidden spinner keeps no running animation.
        holder.loadingImage.setAnimation(AnimationUtils.loadAnimation(mContext, R.anim.rotate_indefinitely));
        if (holder.loadingImage.getVisibility() == View.VISIBLE) {
            holder.loadingImage.getAnimation().startNow();
        } else {
            holder.loadingImage.getAnimation().cancel();
            holder.loadingImage.getAnimation().reset();
            holder.loadingImage.setAnimation(null);
        }
        

        // Loads the photo with the display options built in the constructor; a missing user passes
        // the empty URL.
        mImageLoader.displayImage(photoUrl, holder.userPhotoImageView, mDisplayOptions, ImageUtils.getBasicImageLoadingListener(
                PingBallListManualAdapter.TAG));
            
        holder.userViewBlock.setVisibility(View.GONE);

        // Runs last, so the date ends up visible and the typing text and balls hidden whatever the
        // earlier steps set.
        showIsTyping(false, holder);
        
    }
 
    /**
     * Inflates without attaching to the parent, as ListView requires, and does every lookup and
     * fixed styling once so bindView only has to change data.
     */
    public View newView(Context context, ViewGroup parent) {
        final View v = mInflater.inflate(R.layout.pingball_fragment_row, parent, false);

        final PingListViewHolder holder = new PingListViewHolder(context);
        
        holder.layout = (RelativeLayout) v.findViewById(R.id.ping_list_main);
        holder.innerLayout = (RelativeLayout) v.findViewById(R.id.ping_list_inner_container);

        // Image
        holder.userPhotoImageView = (ImageView) v.findViewById(R.id.user_photo);

        holder.userPhotoImageViewBackground = (RoundedImageView)v.findViewById(R.id.user_photo_background);
        holder.userPhotoImageViewBackground.mutateBackground(true);
        holder.userPhotoImageViewBackground.setCornerRadius(Utils.convertDpToPixel(98, mContext));
        holder.userPhotoImageViewBackground.setBackgroundColor(Utils.getColorFromTheme(mContext, R.attr.theme_ColorPrimary));

        holder.userViewBlock = v.findViewById(R.id.user_photo_block);

        holder.backgroundIsTyping = (ImageView)v.findViewById(R.id.background_is_typing);

        holder.isTypingTextView = (TextView) v.findViewById(R.id.pingballlist_is_typing);
        holder.isTypingBalls = (ImageView) v.findViewById(R.id.pingballlist_is_typing_balls);

        // Unread count
        holder.unreadCountHolder = (RelativeLayout) v.findViewById(R.id.unread_count_holder);
        holder.unreadCountBackground = (ImageView) v.findViewById(R.id.unread_count_background);
        holder.unreadCountTextView = (TextView) v.findViewById(R.id.pingballlist_unread_count);
        // Unread count type
        holder.unreadCountType = (ImageView) v.findViewById(R.id.pingballlist_unread_count_type);

        holder.usernameTextView = (TextView) v.findViewById(R.id.username);
        holder.dateTextView = (TextView) v.findViewById(R.id.date);
        holder.stateTextView = (TextView) v.findViewById(R.id.message_state);
        holder.pingImageView = (ImageView) v.findViewById(R.id.image_ping);

        // Loader
        holder.loadingImage = (ImageView) v.findViewById(R.id.pingballlist_loading_spinner);
        
        // The layout must give both views a GradientDrawable background for these casts to
        // succeed; both circles take the holder's primaryColor.
        GradientDrawable circle = (GradientDrawable) holder.backgroundIsTyping.getBackground();
        circle.setColor(holder.primaryColor);

        GradientDrawable circleUnread = (GradientDrawable) holder.unreadCountBackground.getBackground();
        circleUnread.setColor(holder.primaryColor);

         // Setup fonts
        holder.usernameTextView.setTypeface(FontUtils.getTypefaceJochamRegular());
        // Text sizes are in scaled pixels, the unit setTextSize uses by default.
        holder.usernameTextView.setTextSize(14);
        holder.usernameTextView.setTextColor(Color.parseColor("#FFFFFF"));
        holder.dateTextView.setTypeface(FontUtils.getTypefaceRobotoCondensedRegular());
        holder.dateTextView.setTextSize(16);
        // #7FFFFFFF is white with alpha 0x7F, about half opacity.
        holder.dateTextView.setTextColor(Color.parseColor("#7FFFFFFF"));
        holder.stateTextView.setTypeface(FontUtils.getTypefaceRobotoCondensedRegular());
        holder.stateTextView.setTextSize(16);
        holder.stateTextView.setTextColor(Color.parseColor("#7FFFFFFF"));
        holder.isTypingTextView.setTypeface(FontUtils.getTypefaceRobotoCondensedItalic());
        holder.unreadCountTextView.setTypeface(FontUtils.getTypefaceRobotoCondensedLight());
        holder.unreadCountTextView.setTextSize(76);
        holder.unreadCountTextView.setTextColor(Color.BLACK);

        v.setTag(holder);
        return v;
    }

    /**
     * Reuses convertView when offered, which must have come from newView, and binds the User for
     * position i.
     */
    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        final View v;

        if (view == null) {
            v = newView(mContext, viewGroup);
        } else {
            v = view;
        }
        User user = (User) getItem(i);
        bindView(v, mContext, user, i);

        return v;
    }
    
    
    /**
     * When the chat has no loaded last message, looks it up by the chat's stored packet id through
     * the ContentResolver and attaches it if found, logging each step.
     */
    private void handleLastMessageMissing(PingChat pingChat, Cloud9Message lastMessage) {
        if (pingChat.lastMessage == null) {
            Log.e(TAG, "The last message was not loaded into ping chat. The message packetId is " + lastMessage.getPacketID());
            String packetId = pingChat.getLastMessagePacketId();
            Log.e(TAG, "The last message was not loaded into ping chat. The message packetId is " + packetId);
            Cloud9Message messageLast;
            if (packetId != null) {
                messageLast = Cloud9Message.getMessageWithPacketId(packetId, mContext.getContentResolver());
                if (messageLast != null) {
                    pingChat.lastMessage = messageLast;
                    Log.e(TAG, "The last message was not loaded into ping chat but it was loaded by aditional logic. The message packetId is " + lastMessage.getPacketID());
                }
            }
        }
    }

    /**
     * Returns -1 for a jid with no recorded time.
     */
    public long getLastTimePingChat(final String withJid) {
        String time = pingChatsTimes.get(withJid);

        return time != null ? Long.parseLong(time) : -1;
    }

    public void setLastTimePingChat(final String withJid, final long time) {
        pingChatsTimes.put(withJid, String.valueOf(time));
    }

    /**
     * The flag goes only into the in-memory map; the PingChat, if one exists for the jid, is
     * reloaded, given the jid and saved back.
     */
    public void setPingChatIsTyping(final boolean show, final String withJid) {
        pingChatsShowTimes.put(withJid, show ? "1" : "0");
        PingChat pc = PingChat.loadPingChat(mContext, withJid);
        if (pc != null) {
            pc.withJid = withJid;
            pc.save(mContext.getContentResolver());
        }
    }

    /**
     * The key set is a live view of the times map, so later setLastTimePingChat calls show up in
     * it.
     */
    public Set<String> getAllChatsWith() {
        return this.pingChatsTimes.keySet();
    }

    private void showIsTyping(final boolean show, final PingListViewHolder holder) {
        if (show) { // is typing visible
            holder.isTypingTextView.setVisibility(View.VISIBLE);
            holder.dateTextView.setVisibility(View.GONE);

            holder.isTypingBalls.setVisibility(View.VISIBLE);
        } else { // is typing gone
            holder.isTypingTextView.setVisibility(View.GONE);
            holder.dateTextView.setVisibility(View.VISIBLE);

            holder.isTypingBalls.setVisibility(View.GONE);
        }

    }
    /**
     * Keeps the first word and the initial of the second, e.g. "Ana Maria Lopez" becomes "Ana M.";
     * a single word, or an empty second part caused by a double space, is returned unchanged.
     */
    private String cutUsername (final String username) {
        String cutedUsername = username;
        String[] splits = username.split(" ");

        if ( splits.length > 1 && splits[1].length() > 0 ) {
            cutedUsername = splits[0] + " " + splits[1].charAt(0) + ".";
        }

        return cutedUsername;
    }

}
