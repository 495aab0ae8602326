/*
 * Shows a share screen with two lists of destinations: one row for the typing destination and rows
 * for Facebook and Twitter. The user toggles destinations there, and a share click returns the
 * three choices as boolean extras before the screen finishes. A toggle click in a row calls
 * enableShare or disableShare through the listener interface, and both lead to setShareValues.
 * That method updates the public flags, redraws both lists so each row rereads its state from
 * those flags, and enables or disables the share button. A static reference to the live instance
 * lets other code reach resetValues and the media setters.
 */
package to.typing.ui.ping.share;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import to.typing.R;
import to.typing.ui.widgets.C9IMFragmentActivity;
import to.typing.ui.widgets.SocialListHeader;
import to.typing.util.FacebookSharer;
import to.typing.util.SharerInterface;
import to.typing.util.Utils;

public class ShareActivity extends C9IMFragmentActivity implements SharerStateListener {

    /**
     * Set in onCreate and onResume, and cleared in onDestroy only if it still points to this
     * instance, so destroying an older instance cannot wipe a newer one. It is null before the
     * first create and after destroy, so getInstance callers must handle null.
     */
    private static ShareActivity mShareInstance = null;

    private ListView mTypingList = null;
    private ListView mSocialList = null;

    private SocialAdapter mTypingAdapter = null;
    private SocialAdapter mSocialAdapter = null;

    public static final String RESULT_SHARE_FACEBOOK = "result_facebook";
    public static final String RESULT_SHARE_TWITTER = "result_twitter";
    public static final String RESULT_SHARE_TYPING = "result_typing";

    /**
     * Set only through the public setters, read through the getters, and cleared by resetValues.
     */
    private boolean mShareImage = false;
    private boolean mShareText = false;
    private boolean mShareVideo = false;

    private RelativeLayout mFakeBar;
    private RelativeLayout mShareHolder;

    /**
     * On failure only a notification is shown and mIsToShareFacebook stays false, so the Facebook
     * toggle stays off. On success this is the only place that turns Facebook on after it was
     * chosen while unauthorized.
     */
    private SharerInterface.SharerInterfaceAuthorizationListener mFacebookAuthorizationListener = new SharerInterface.SharerInterfaceAuthorizationListener() {

        @Override
        public void sharerFailedToAuthorize(SharerInterface sharer, Exception error) {
            Utils.simpleNotification(ShareActivity.this, R.string.facebook_authorization_failed);
        }

        @Override
        public void sharerAuthorizedSuccessfully(SharerInterface sharer) {
            mIsToShareFacebook = true;
            refreshLayout();
            setShareClickableEnable();
        }
    };

    // By default a message is always sent to typing
    public boolean mIsToShareTyping = true;
    /**
     * The three flags are the selection state: getCurrentState reads them to draw rows,
     * shareClicked copies them into the result, and the share button is enabled only while at
     * least one is true.
     */
    public boolean mIsToShareFacebook = false;
    public boolean mIsToShareTwitter = false;

    public static ShareActivity getInstance() {
        return mShareInstance;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share);
        mShareInstance = this;

        mFakeBar = (RelativeLayout) findViewById(R.id.fakeActionBar);
        mFakeBar.setVisibility(View.GONE);
        
        mShareHolder = (RelativeLayout) findViewById(R.id.share_button);
        // Called before the lists are built; with mIsToShareTyping defaulting to true, the button
        // starts enabled.
        setShareClickableEnable();

        mTypingList = (ListView) findViewById(R.id.typing_list);
        mSocialList = (ListView) findViewById(R.id.social_list);

        // Headers are added before setAdapter, which older Android versions require. Adapter
        // positions in getView are unaffected by the header rows.
        mTypingList.addHeaderView(new SocialListHeader(mShareInstance, getResources().getString(R.string.for24h)));
        mSocialList.addHeaderView(new SocialListHeader(mShareInstance, getResources().getString(R.string.time_free)));

        ArrayList<SocialElements> typingListArray = new ArrayList<SocialElements>();
        typingListArray.add(new SocialElements(R.drawable.share_typing_icon_on,
                R.drawable.share_typing_icon_off,
                "musicyou",
                ShareFragment.SocialType.Typing,
                false));

        ArrayList<SocialElements> socialListArray = new ArrayList<SocialElements>();

        socialListArray.add(new SocialElements(R.drawable.share_facebook_icon_on,
                R.drawable.share_facebook_icon_off,
                getResources().getString(R.string.facebook),
                ShareFragment.SocialType.Facebook,
                false));

        // Built with the coming-soon flag true, so its row shows the coming-soon text instead of a
        // toggle and mIsToShareTwitter cannot be changed from this list.
        socialListArray.add(new SocialElements(R.drawable.share_twitter_icon_on,
                R.drawable.share_twitter_icon_off,
                getResources().getString(R.string.twitter),
                ShareFragment.SocialType.Twitter,
                true));

        mTypingAdapter = new SocialAdapter(mShareInstance, R.layout.social_cell, typingListArray);
        // Both adapters report toggle clicks back to this activity, which owns all the selection
        // state.
        mTypingAdapter.setShareStateListener(this);
        mSocialAdapter = new SocialAdapter(mShareInstance, R.layout.social_cell, socialListArray);
        mSocialAdapter.setShareStateListener(this);

        mTypingList.setAdapter(mTypingAdapter);
        mSocialList.setAdapter(mSocialAdapter);
    }

    @Override
    public void onResume() {
        super.onResume();
        mShareInstance = this;
    }

    @Override
    public void onDestroy() {
        if (mShareInstance == this) {
            mShareInstance = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Example: tapping Facebook while unauthorized gives isSelected true and starts authorization,
     * but the flag stays false until the listener's success callback sets it. Deselecting any type
     * just stores false. Types other than Facebook and Twitter are stored in the typing flag.
     */
    private void setShareValues(ShareFragment.SocialType socialType, boolean isSelected) {
        switch (socialType) {

            case Facebook:
                if (isSelected) {
                    boolean isAuthorized = FacebookSharer.getInstance().isAuthorized();
                    if (!isAuthorized) {
                        FacebookSharer.getInstance().authorize(mShareInstance, mFacebookAuthorizationListener);
                    } else {
                        mIsToShareFacebook = true;
                    }
                } else {
                    mIsToShareFacebook = isSelected;
                }
                break;

            case Twitter:
                mIsToShareTwitter = isSelected;
                break;

            case Typing:
            default:
                mIsToShareTyping = isSelected;
                break;
        }
        // The lists are redrawn even when nothing changed, as during pending authorization, so
        // each toggle shows the flag's real value rather than the user's tap.
        refreshLayout();
        setShareClickableEnable();

    }

    private void refreshLayout() {
        mTypingAdapter.notifyDataSetChanged();
        mSocialAdapter.notifyDataSetChanged();
    }

    /**
     * Result keys are the RESULT_SHARE constants, each with a boolean value. For example, the
     * defaults give typing true and Facebook and Twitter false; RESULT_OK is set and the activity
     * finishes.
     */
    public void shareClicked(View v) {
        Intent intent = new Intent();
        intent.putExtra(RESULT_SHARE_FACEBOOK, mIsToShareFacebook);
        intent.putExtra(RESULT_SHARE_TWITTER, mIsToShareTwitter);
        intent.putExtra(RESULT_SHARE_TYPING, mIsToShareTyping);
        setResult(RESULT_OK, intent);
        finish();
    }

    public class SocialAdapter extends ArrayAdapter<SocialElements> {

        private Context mContext;
        private int mLayoutResourceId;
        private List<SocialElements> mSocialElements;
        private SharerStateListener mShareStateListener;

        public SocialAdapter(Context context, int txtViewResourceId, List<SocialElements> objects) {
            super(context, txtViewResourceId, objects);
            mContext = context;
            mLayoutResourceId = txtViewResourceId;
            mSocialElements = objects;
        }

        public void setShareStateListener(SharerStateListener shareStateListener) {
            mShareStateListener = shareStateListener;
        }

        /**
         * A holder is stored as the row's tag and, for toggleable rows, as the toggle's tag. The
         * click listener reads type and selection from it at click time.
         */
        public class SocialHolder {
            public ShareFragment.SocialType mSocialType = null;
            public boolean mIsSelected = false;
            public TextView mTitle = null;
            public ImageView mCheckBox = null;
            public ImageView mIcon = null;
            public TextView mCommingSoon = null;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View row = convertView;
            SocialHolder holder = null;
            SocialElements sElement = mSocialElements.get(position);
            ShareFragment.SocialType type = sElement.getSocialType();
            // Selection comes from the activity's flags rather than the element, so
            // notifyDataSetChanged is enough to reflect a change.
            boolean currentSelectedState = getCurrentState(type);

            // Recycled rows reuse their holder from the tag, but every field and view lookup is
            // redone on each bind, so a row can safely move to a different element.
            if (row == null) {
                // The cast requires the adapter's context to be a C9IMFragmentActivity; this
                // activity passes itself.
                LayoutInflater inflater = ((C9IMFragmentActivity) mContext).getLayoutInflater();
                row = inflater.inflate(mLayoutResourceId, parent, false);

                holder = new SocialHolder();
            } else {
                holder = (SocialHolder) row.getTag();
            }
            holder.mIsSelected = currentSelectedState;
            holder.mSocialType = type;
            holder.mTitle = (TextView) row.findViewById(R.id.title_social);
            holder.mTitle.setText(sElement.getName());
            holder.mIcon = (ImageView) row.findViewById(R.id.icon);
            holder.mIcon.setImageResource((currentSelectedState) ? sElement.getDrawableSelected()
                    : sElement.getDrawableUnselected());
            holder.mCheckBox = (ImageView) row.findViewById(R.id.togglebutton);
            holder.mCommingSoon = (TextView) row.findViewById(R.id.comming_soon_text);
            if (sElement.isCommingSoon()) {
                holder.mCheckBox.setVisibility(View.GONE);
                holder.mCommingSoon.setVisibility(View.VISIBLE);
            } else {
                holder.mCheckBox.setVisibility(View.VISIBLE);
                holder.mCommingSoon.setVisibility(View.GONE);
                holder.mCheckBox.setSelected(currentSelectedState);
                // Example: the typing row is selected, so a click calls disableShare. That sets
                // mIsToShareTyping false, and if Facebook and Twitter are also false the share
                // button is disabled.
                holder.mCheckBox.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        SocialHolder holder = (SocialHolder) v.getTag();
                        if (holder.mIsSelected) {
                            mShareStateListener.disableShare(holder.mSocialType);
                        } else {
                            mShareStateListener.enableShare(holder.mSocialType);
                        }
                    }
                });
                // Without this tag the listener's getTag would return no holder for this toggle.
                holder.mCheckBox.setTag(holder);
            }
            row.setTag(holder);

            return row;
        }

        /**
         * The mapping mirrors setShareValues: Facebook and Twitter read their own flags, and every
         * other type reads the typing flag.
         */
        private boolean getCurrentState(ShareFragment.SocialType type) {
            boolean isSelected = false;
            switch (type) {

                case Facebook:
                    isSelected = mIsToShareFacebook;
                    break;

                case Twitter:
                    isSelected = mIsToShareTwitter;
                    break;

                case Typing:
                default:
                    isSelected = mIsToShareTyping;
                    break;
            }

            return isSelected;
        }
    }

    /**
     * Describes one destination row: its two icons, label, type and whether it shows coming-soon
     * text instead of a toggle. All fields are set only in the constructor.
     */
    public class SocialElements {

        private int mDrawableSelected;
        private int mDrawableUnselected;
        private String mName;
        private ShareFragment.SocialType mSocialType;
        private boolean mCommingSoon;

        public SocialElements(int drawableSelected, int drawableUnselected, String name, ShareFragment.SocialType socialType,
                boolean commingSoon) {

            mDrawableSelected = drawableSelected;
            mDrawableUnselected = drawableUnselected;
            mName = name;
            mSocialType = socialType;
            mCommingSoon = commingSoon;
        }

        public int getDrawableSelected() {
            return mDrawableSelected;
        }

        public int getDrawableUnselected() {
            return mDrawableUnselected;
        }

        public String getName() {
            return mName;
        }

        public ShareFragment.SocialType getSocialType() {
            return mSocialType;
        }

        public boolean isCommingSoon() {
            return mCommingSoon;
        }
    }

    /**
     * Restores the same defaults as a fresh screen: only typing selected and no media flags. It
     * touches the adapters and the share button, so it needs onCreate to have run first.
     */
    public void resetValues() {
        mShareImage = false;
        mShareText = false;
        mShareVideo = false;
        mIsToShareFacebook = false;
        mIsToShareTwitter = false;
        mIsToShareTyping = true;
        refreshLayout();
        setShareClickableEnable();
    }

    public void setShareImage(boolean imageShare) {
        mShareImage = imageShare;
    }

    public void setShareText(boolean textShare) {
        mShareText = textShare;
    }

    public void setShareVideo(boolean videoShare) {
        mShareVideo = videoShare;
    }

    public boolean getShareImage() {
        return mShareImage;
    }

    public boolean getShareText() {
        return mShareText;
    }

    public boolean getShareVideo() {
        return mShareVideo;
    }

    /**
     * Both clickable and enabled are switched together. For example, deselecting the only selected
     * destination turns both off, and any later selection turns both back on.
     */
    private void setShareClickableEnable() {
        if (mIsToShareFacebook || mIsToShareTwitter || mIsToShareTyping) {
            mShareHolder.setClickable(true);
            mShareHolder.setEnabled(true);
        } else {
            mShareHolder.setClickable(false);
            mShareHolder.setEnabled(false);
        }
    }

    /**
     * Called by the adapters' toggle listeners when an unselected row is clicked; disableShare is
     * the counterpart for a selected row.
     */
    @Override
    public void enableShare(ShareFragment.SocialType socialType) {
        setShareValues(socialType, true);
    }

    @Override
    public void disableShare(ShareFragment.SocialType socialType) {
        setShareValues(socialType, false);
    }

}
