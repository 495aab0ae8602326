/*
 * Shows a share screen with two lists of share targets (a typing target, then Facebook and
 * Twitter), keeps one on/off flag per target, and passes the chosen content kind back to the
 * hosting PingComposer activity. Rows not marked coming soon have a toggle that calls enableShare
 * or disableShare through SharerStateListener. setShareValues updates the matching flag, asking
 * Facebook to authorize first when needed, then refreshes both adapters and the share button's
 * enabled state. The adapters read the flags again in getView to pick icons and toggle state.
 * Callers set the image, text or video choice before shareClicked, which hands off to the activity
 * and resets everything.
 */
package to.typing.ui.ping.share;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import to.typing.R;
import to.typing.ui.ping.PingComposer;
import to.typing.ui.widgets.C9IMFragmentActivity;
import to.typing.ui.widgets.SocialListHeader;
import to.typing.util.FacebookSharer;
import to.typing.util.SharerInterface;
import to.typing.util.Utils;

public class ShareFragment extends Fragment implements SharerStateListener {
	
	public final static String RESULT_SHARE_TYPING = "result_typing";
	public final static String RESULT_SHARE_FACEBOOK = "result_facebook";
	public final static String RESULT_SHARE_TWITTER = "result_twitter";
	
	private ListView mTypingList = null;
	private ListView mSocialList = null;
	private SocialAdapter mTypingAdapter = null;
	private SocialAdapter mSocialAdapter = null;
	private boolean mShareImage = false;
	private boolean mShareText = false;
	private boolean mShareVideo = false;
	private RelativeLayout mShareHolder;
	private ImageView mIcon, mButtonBack;
	/**
	 * Set in onCreateView and again in onResume, so getInstance returns null until a view has been
	 * created and afterwards the fragment that last did so.
	 */
	private static ShareFragment mShareInstance = null;
	/**
	 * Cached host activity, cast to PingComposer in several places, so the host must be a
	 * PingComposer.
	 */
	private Activity mSherlockActivity;
	
	/**
	 * Turns the Facebook flag on only after a successful authorization; a failure leaves the flag
	 * off and just shows a notification.
	 */
	private SharerInterface.SharerInterfaceAuthorizationListener mFacebookAuthorizationListener = new SharerInterface.SharerInterfaceAuthorizationListener() {			
		@Override
		public void sharerFailedToAuthorize(SharerInterface sharer, Exception error) {
			Utils.simpleNotification(mShareInstance.getActivity(), R.string.facebook_authorization_failed);					
		}
			
		@Override
		public void sharerAuthorizedSuccessfully(SharerInterface sharer) {
			// Change the facebook state to true and reload the layout
			mIsToShareFacebook = true;
			refreshLayout();
			setShareClickableEnable();
		}
	};
	
	public static ShareFragment getInstance(){
		return mShareInstance;
	}
	
	/**
	 * Typing starts on, so the share button is enabled by default; resetValues restores these same
	 * defaults.
	 */
	public boolean mIsToShareTyping = true, mIsToShareFacebook = false, mIsToShareTwitter = false;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View theView = inflater.inflate(R.layout.activity_share, container, false);
		
		mShareInstance = this;
		mSherlockActivity = mShareInstance.getActivity();
		
		mButtonBack = (ImageView)theView.findViewById(R.id.back_btn_ping_fake);		
		mButtonBack.setOnTouchListener(mBackTouchListener );
		
		mIcon = (ImageView)theView.findViewById(R.id.icon_btn_ping);
		mIcon.setOnTouchListener(mBackTouchListener);
		
		mShareHolder = (RelativeLayout)theView.findViewById(R.id.share_button);
		
		// Must run after mShareHolder is found, because it touches that view; it does not need the
		// adapters yet.
		setShareClickableEnable();
		
		mTypingList = (ListView) theView.findViewById(R.id.typing_list);
		mSocialList = (ListView) theView.findViewById(R.id.social_list);
		
		// Headers are added before setAdapter, which older ListView versions require.
		mTypingList.addHeaderView(new SocialListHeader(mSherlockActivity, mSherlockActivity.getResources().getString(R.string.for24h)));
		mSocialList.addHeaderView(new SocialListHeader(mSherlockActivity, mSherlockActivity.getResources().getString(R.string.time_free)));
			
		ArrayList<SocialElements> typingListArray = new ArrayList<ShareFragment.SocialElements>();
		typingListArray.add(new SocialElements(R.drawable.share_typing_icon_on,
			R.drawable.share_typing_icon_off, "musicyou", SocialType.Typing, false));
		
		ArrayList<SocialElements> socialListArray = new ArrayList<ShareFragment.SocialElements>();
		socialListArray.add(new SocialElements(R.drawable.share_facebook_icon_on,
			R.drawable.share_facebook_icon_off, mSherlockActivity.getResources().getString(R.string.facebook), SocialType.Facebook, false));
		// Twitter is marked coming soon, so its row shows the coming-soon text and no toggle.
		socialListArray.add(new SocialElements(R.drawable.share_twitter_icon_on,
			R.drawable.share_twitter_icon_off, mSherlockActivity.getResources().getString(R.string.twitter), SocialType.Twitter, true));
		
		mTypingAdapter = new SocialAdapter(getActivity(), R.layout.social_cell, typingListArray);
		// The fragment is the listener, so toggles in either list land in setShareValues.
		mTypingAdapter.setShareStateListener(this);
		mSocialAdapter = new SocialAdapter(getActivity(), R.layout.social_cell, socialListArray);
		mSocialAdapter.setShareStateListener(this);
		
		mTypingList.setAdapter(mTypingAdapter);
		mSocialList.setAdapter(mSocialAdapter);		
		
		return theView;
	}
	
	@Override
	public void onResume() {
		super.onResume();		
		// Registers this fragment again on resume so getInstance and the cached activity point to
		// the one now shown.
		mShareInstance = this; 
		mSherlockActivity = mShareInstance.getActivity();		
	}
	
	@Override
	public void enableShare(SocialType type) {
		setShareValues(type, true);
	}
	
	@Override
	public void disableShare(SocialType type) {
		setShareValues(type, false);		
	}
	
	private void setShareValues(SocialType type, boolean share) {		
		switch (type) {
			case Typing:
				mIsToShareTyping = share;
				break;
			case Facebook:
				// Enabling Facebook sets the flag at once only when already authorized; otherwise
				// the flag stays as it was and sharerAuthorizedSuccessfully sets it later.
				if (share) {
					boolean authorized = FacebookSharer.getInstance().isAuthorized();
					if (authorized) {
						mIsToShareFacebook = true;
					} else {
						FacebookSharer.getInstance().authorize(mSherlockActivity, mFacebookAuthorizationListener);
					}
				} else {
					mIsToShareFacebook = share;
				}				 			
				break;
			case Twitter:
				mIsToShareTwitter = share;
				break;
			default:
				break;
		}
		// Both lists are redrawn because getView reads the flags afresh; this also puts a toggle
		// back to off when Facebook authorization is still pending.
		refreshLayout();
		setShareClickableEnable();								
	}
	
	private void refreshLayout() {
		mTypingAdapter.notifyDataSetChanged();
		mSocialAdapter.notifyDataSetChanged();
	}
	
	public void shareClicked(View v) {
		// When both text and image are set, only the text callback runs.
		if (mShareText) {
			((PingComposer) mSherlockActivity).onResultFromShareText();
		} else if (mShareImage) {
			((PingComposer) mSherlockActivity).onResultFromShareImage();
		}
		// Runs whichever branch was taken, so the screen returns to its defaults after every share
		// press.
		resetValues();
	}
	
	public void resetValues() {
		mShareImage = false;
		mShareText = false;
		mShareVideo = false;
		mIsToShareFacebook = false;
		mIsToShareTwitter = false;
		mIsToShareTyping = true;
		refreshLayout();
	}
	
	public void setShareImage(boolean share) {
		mShareImage = share;
	}
	
	public void setShareText(boolean share) {
		mShareText = share;
	}
	
	public void setShareVideo(boolean share) {
		mShareVideo = share;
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
	 
	// Clickable
	private void setShareClickableEnable() {
		// The button is disabled only when all three flags are off; for example, turning typing
		// off while Facebook and Twitter are off disables it, and turning any one back on enables
		// it.
		if (!mIsToShareFacebook && !mIsToShareTwitter && !mIsToShareTyping) {
			mShareHolder.setClickable(false);
			mShareHolder.setEnabled(false);
		} else {
			mShareHolder.setClickable(true);
			mShareHolder.setEnabled(true);
		}
	}
	
	/**
	 * Shared by the back button and the icon: both show as pressed together, and back navigation
	 * happens on finger up.
	 */
	private View.OnTouchListener mBackTouchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			//Cancel share
			((PingComposer)mSherlockActivity).sendPauseComposing();
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				mButtonBack.setPressed(true);
				mIcon.setPressed(true);
			} else if (event.getAction() == MotionEvent.ACTION_UP) {
				mButtonBack.setPressed(false);
				mIcon.setPressed(false);
				// The fragment may already be detached when the finger lifts, so the current
				// activity is checked rather than the cached one.
				if (getActivity() != null) {
					((PingComposer)getActivity()).onBackPressed();
				}								
			}
			// Consuming the event keeps the later move and up events coming to this listener.
			return true;
		}
	};
	
	/**
	 * Inner class, so getCurrentState reads the enclosing fragment's flags each time a row is
	 * bound.
	 */
	public class SocialAdapter extends ArrayAdapter<SocialElements> {
		
		private int mLayoutResourceId;
		private Context mContext;
		private List<SocialElements> mSocialElements;
		private SharerStateListener mShareStateListener;
		
		public SocialAdapter(Context context, int resource, List<SocialElements> objects) {
			super(context, resource, objects);
			mContext = context;
			mLayoutResourceId = resource;
			mSocialElements = objects;
		}
		
		public void setShareStateListener(SharerStateListener shareStateListener) {
			mShareStateListener = shareStateListener;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View row = convertView;
			SocialHolder holder = null;
			SocialElements sElement = mSocialElements.get(position);
			SocialType type = sElement.getSocialType();
			boolean currentSelectedState = getCurrentState(type);
			
			if(row == null)
			{				
				// The adapter's context must be a C9IMFragmentActivity for this cast to hold.
				LayoutInflater inflater = ((C9IMFragmentActivity)mContext).getLayoutInflater();
				row = inflater.inflate(mLayoutResourceId, parent, false);
				holder = new SocialHolder();
			}
			else
			{
				// A recycled row carries its holder in the tag set below; its child views are
				// still looked up again on each bind.
				holder = (SocialHolder)row.getTag();
			}
			
			holder.mIsSelected = currentSelectedState;
			holder.mSocialType = type;
			holder.mTitle = (TextView)row.findViewById(R.id.title_social);
			holder.mTitle.setText(sElement.getName());
			
			holder.mIcon = (ImageView)row.findViewById(R.id.icon);
			holder.mIcon.setImageResource(currentSelectedState ? sElement.getDrawableSelected() : sElement.getDrawableUnselected());			
									
			holder.mCheckBox = (ImageView)row.findViewById(R.id.togglebutton);
			holder.mCommingSoon = (TextView)row.findViewById(R.id.comming_soon_text);
			
			if(sElement.isCommingSoon()){
				holder.mCheckBox.setVisibility(View.GONE);
				holder.mCommingSoon.setVisibility(View.VISIBLE);
			}else{
				holder.mCommingSoon.setVisibility(View.GONE);
				holder.mCheckBox.setVisibility(View.VISIBLE);
				holder.mCheckBox.setSelected(currentSelectedState);	
				// The holder is read from the toggle's tag at click time, and its mIsSelected is
				// the state at the last bind, which is current because every change redraws both
				// lists.
				holder.mCheckBox.setOnClickListener(new View.OnClickListener() {				
					@Override
					public void onClick(View v) {
						SocialHolder holder = (SocialHolder)v.getTag();
						if (holder.mIsSelected) {
							mShareStateListener.disableShare(holder.mSocialType);
						}
						else {
							mShareStateListener.enableShare(holder.mSocialType);
						}
					}
				});
				// Lets onClick find the holder; coming-soon rows skip this, as they have no
				// listener.
				holder.mCheckBox.setTag(holder);
			}
			
			// Stored so a recycled row gets its holder back in the branch above.
			row.setTag(holder);
			return row;
		}
		
		public class SocialHolder
		{
			public SocialType mSocialType = null;
			public boolean mIsSelected = false;
			public TextView mTitle = null;
			public ImageView mCheckBox = null;
			public ImageView mIcon = null;
			public TextView mCommingSoon = null;
		}
		
		/**
		 * Maps a row type to the fragment's matching flag; any other type gives false.
		 */
		private boolean getCurrentState(SocialType type) {
			boolean state = false;
			
			switch (type) {
				case Typing:
					state = mIsToShareTyping;
					break;
				case Facebook:
					state = mIsToShareFacebook;
					break;
				case Twitter:
					state = mIsToShareTwitter;
					break;
			}
			
			return state;
		}
	}
	
	/**
	 * Shared with SharerStateListener, whose methods take it to say which flag to change.
	 */
	enum SocialType {
		Typing, Facebook, Twitter
	}
	
	/**
	 * Describes one row: the icons for the on and off states, the label, the target type and
	 * whether it is coming soon.
	 */
	public class SocialElements
	{				
		public SocialElements(int drawableSelected, int drawableUnselected, String name, SocialType type, boolean commingSoon){
			mDrawableSelected = drawableSelected;
			mDrawableUnselected = drawableUnselected;
			mName = name;
			mSocialType = type;
			mCommingSoon = commingSoon;
		}
				
		private String mName;
		private SocialType mSocialType;
		private int mDrawableSelected;
		private int mDrawableUnselected;
		private boolean mCommingSoon;
		
		public int getDrawableSelected() {
			return mDrawableSelected;
		}

		public int getDrawableUnselected() {
			return mDrawableUnselected;
		}

		public String getName() {
			return mName;
		}
		
		public SocialType getSocialType() {
			return mSocialType;
		}
		
		public boolean isCommingSoon(){
			return mCommingSoon;
		}
	}
	
	/**
	 * Leaves fullscreen and keeps the keyboard hidden while the share page is shown.
	 */
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		if (isVisibleToUser) {			
			PingComposer parentActivity = (PingComposer) mSherlockActivity;
			// mSherlockActivity is null until onCreateView runs, and the hint can arrive before
			// the view exists.
			if(parentActivity != null) {
				mSherlockActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
				mSherlockActivity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
			}						
		} 
	}
}
