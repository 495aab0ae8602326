/*
 * Lets the user pick people, the status row, a contest contact or a sharing target, and hands the
 * chosen jids back to the caller. It does this in three ways: it creates a new group through
 * MucNameRoom, adds members to an existing group, or returns ping recipients with a ping result
 * code. onCreate reads the intent extras and builds one SectionedAdapter. Its sections are, in
 * order, a sharing row, a status row, a contest row, recents, contacts and a spacer row. It then
 * starts two cursor loaders that fill the recents and contacts sections. The ListView's checked
 * positions hold the selection, except during a search, when mSelectedJids mirrors it because
 * filtering moves rows to new positions. The OK button slides in while anything is selected;
 * pressing it gathers the jids into a set and processAdd decides where they go.
 */
package to.typing.ui.muc;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.DatabaseUtils;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.CursorAdapter;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import com.makeramen.RoundedImageView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import to.typing.App;
import to.typing.R;
import to.typing.content_providers.contracts.PingChatContract;
import to.typing.content_providers.contracts.UserContract;
import to.typing.core.geo.GeofencingManager;
import to.typing.core.user.User;
import to.typing.core.user.UserManager;
import to.typing.core.widgets.Cloud9Message;
import to.typing.federation.Account;
import to.typing.federation.RegisterManager;
import to.typing.ui.MainActivity;
import to.typing.ui.contacts.RegularAndExtraContactsSearchListSectionedAdapter;
import to.typing.ui.ping.PingComposerVideo;
import to.typing.ui.ping.PingMainComposerImageFragment;
import to.typing.ui.widgets.C9IMSearchView;
import to.typing.ui.widgets.MuSharingFragmentActivity;
import to.typing.ui.widgets.facebook.FacebookRegisterView;
import to.typing.util.C9IMContestManager;
import to.typing.util.ExtraContactsLoader;
import to.typing.util.ExtraContactsLoaderAdapter;
import to.typing.util.FontUtils;
import to.typing.util.ImageUtils;
import to.typing.util.InviteAlertHelper;
import to.typing.util.KeyboardUtils;
import to.typing.util.SectionedAdapter;
import to.typing.util.SectionedAdapter.SectionedAdapterPositionFinderObject;
import to.typing.util.Utils;

/**
 * Implements the loader callbacks for the two user cursors and the list click listener. The
 * SearchView and action-expand callbacks below mostly return fixed values; only onSuggestionClick
 * acts, and it works on mSearchSectionedAdapter rather than the main list.
 */
public class MucAddPeople extends MuSharingFragmentActivity  implements LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemClickListener, SearchView.OnSuggestionListener, SearchView.OnQueryTextListener, MenuItemCompat.OnActionExpandListener {
	
	/**
	 * Chosen by the OK button's listener in onCreate. Add either starts the group-naming screen or
	 * returns new members; PingAdd returns recipients under a ping result code.
	 */
	enum HandlingType {
		Add,
		PingAdd
	}
	
	@SuppressWarnings("unused")
	private static final String TAG = MucAddPeople.class.getSimpleName();
	/**
	 * Jids of the group's current members. They are excluded from the contacts query and counted
	 * toward MAX_USERS. processAdd also uses this key to pass the selection on to MucNameRoom.
	 */
	public static final String	EXTRA_MEMBERS_JID 	= "members_jid";
	/**
	 * Jids to pre-check once both cursors have loaded. When this extra is present, PingAdd returns
	 * through EXTRA_NEW_MEMBERS_JID with RESULT_OK instead of a ping result code.
	 */
	public static final String EXTRA_ADDED_JID					= "added_jid";
	/**
	 * The chat partner. That row is kept checked, sorted first in recents, and its jid is added to
	 * every result.
	 */
	public static final String EXTRA_IN_CHAT_WITH = "in_chat_with";
	public static final String EXTRA_IS_PING_TEXT = "is_ping";
	public static final String EXTRA_IS_PING_VIDEO = "is_ping_video";
	public static final String EXTRA_IS_PING_PHOTO = "is_ping_photo";
	public static final String EXTRA_VIDEO_DURATION = "video_duration";
	public static final String EXTRA_CREATE_NEW_MUC 	= "create_new_muc";
	public static final String ONLY_TYPING_USERS 			= "only_typing_users";
	
	/**
	 * Request code for MucNameRoom; onActivityResult passes its RESULT_OK data through to this
	 * activity's caller.
	 */
	private static final int CREATE_MUC = 10;
	/**
	 * Compared with mUserNumber in onItemClick, outside ping flows only. With 14 existing members
	 * mUserNumber starts at 15, so the first non-status selection already shows the limit dialog.
	 */
	private static final int MAX_USERS = 15;
	
	/**
	 * Result key used by processAdd to return the selected jids when adding to an existing group
	 * or when mAddedJids was supplied.
	 */
	public static final String               EXTRA_NEW_MEMBERS_JID           = "new_jid";
	public static final String               EXTRA_NEW_MEMBERS_NICK          = "new_nick";
	public static final String               EXTRA_NEW_MEMBERS_PHOTO         = "new_photo";
	public static final String EXTRA_MESSAGE_TO_SEND = "message_to_send";
	public static final String EXTRA_TO_SEND_MULTIPLE_MESSAGE = "multiple_message_to_send";
	
	public static final String	EXTRA_CANCEL_ANIMATION   		= "animation";
	public static final String	EXTRA_JID	= "jid";
	public static final String	EXTRA_CREATOR_JID				= "creator_jid";
	
	/**
	 * Cursor adapters for the contacts and recents sections; each filters itself through
	 * cursorForLoaderId using its loader id.
	 */
	private AddPeopleAdapter mAddPeopleAdapter = null;
	private AddPeopleAdapter mRecentsAdapter = null;
	private AddPeopleStatusAdapter mStatusAdapter = null;
	private AddPeopleContestAdapter mContestAdapter = null;
	/**
	 * The one adapter set on mList. Its flat positions, headers included, are the positions the
	 * ListView checks.
	 */
	private SectionedAdapter mSectionedAdapter = null;
	private RegularAndExtraContactsSearchListSectionedAdapter mSearchSectionedAdapter = null;
	private ListView mList = null;
	/**
	 * True when EXTRA_CREATE_NEW_MUC asks for a new group; processAdd then starts MucNameRoom
	 * instead of returning the jids.
	 */
	private boolean mIsNewMuc;
	private ArrayList<String> mMemberJids;
	private ArrayList<String> mAddedJids;
	private String mInChatWhit;
	private boolean mCameFromPingText = false;
	private boolean mCameFromPingVideo = false;
	private boolean mCameFromPingPhoto = false;
	/**
	 * Makes sure mAddedJids are pre-checked only once per set of loads; restartLoaders clears it
	 * so they are re-applied to the new cursors.
	 */
	private boolean mDidCheckUsers = false;
	/**
	 * Counts cursors delivered since the last restart; the pre-check step in onLoadFinished runs
	 * only when it reaches exactly 2.
	 */
	private int mLoadedCursors = 0;
	/**
	 * A single message or a list of parcelables, passed on to MucNameRoom when a new group is
	 * created.
	 */
	private Cloud9Message messageToSend;
	private ArrayList<Parcelable> messageArrayToSend;
	
	private int mVideoDuration = 0;
	
	/**
	 * Running count of group members including the local user, updated by onItemClick for every
	 * non-status row while mLimitMaxUsers is set.
	 */
	private int   mUserNumber = 0;
	private boolean mLimitMaxUsers  = false;
	
	/**
	 * These two fields hold the pending action while the invite dialog or invite screen is open.
	 * processAdd uses them from the dialog's no button or from onActivityResult.
	 */
	private HandlingType mHandlingTypeToProcessAfterTemporaryHandler;
	private Set<String>  mJidsToProcessAfterTemporaryHandler = null;
	
	private View mOKButton = null;
	
	private EditText mSearchText = null;
	private ImageButton mClearSearchTextButton = null;
	
	/**
	 * Cached jid list for the recents section, computed on first use by getRecents and cleared by
	 * restartLoaders.
	 */
	private List<String> mRecentJids = null;
	
	/**
	 * mSearching is true while the trimmed search text is non-empty. During that time
	 * mSelectedJids is the source of truth for the selection, and checked positions only reflect
	 * the filtered rows.
	 */
	private boolean mSearching = false;
	private List<String> mSelectedJids = null;
	/**
	 * Contact count at the moment recents were computed; onLoadFinished restarts both loaders when
	 * the live count differs from it.
	 */
	private int mContactsCountInRecents = 0;
	/**
	 * Spacer section; its count follows the OK button's enabled state.
	 */
	private BaseAdapter mDummySectionAdapterForButtonSpace = null;
	
	/**
	 * The local user's own row, queried in onCreate and kept open until onDestroy so mUserObserver
	 * stays registered on it.
	 */
	private Cursor mUserCursor = null;
	/**
	 * Its onChange only defers to the superclass, so a change to the user row triggers no work
	 * here.
	 */
	ContentObserver mUserObserver = new ContentObserver(new Handler()) {
		
		@Override
		public void onChange(boolean selfChange) {
			super.onChange(selfChange);
		}
	};
	private MenuItem mSearchButton;
	/**
	 * When set from ONLY_TYPING_USERS, the contacts queries add is_typing_user=1.
	 */
	private boolean mShowOnlyTypingUsers;
	/**
	 * Reset to 0 in onResume; processAdd compares it with the selection size to choose between the
	 * SMS invite prompt and MucNameRoom.
	 */
	private int mCountNonTypingUsers;
	private C9IMSearchView mSearchView;
	
	/* Here we will store the "in chat with" jids chosen from the ping share options*/
	private String mInChatWithSelf;
	private String mInChatWithShare;
	
	/**
	 * Header views are kept here when the sectioned adapter first inflates them.
	 */
	private ViewGroup mRecentsHeader;
	private ViewGroup mFriendsHeader;
	private ViewGroup mStatusHeader;
	private ViewGroup mContestHeader;
	private ViewGroup mSocialHeader;
	
	private ViewGroup mSharingHeader;
	
	/**
	 * Durations in milliseconds: the sharing panels slide for 300, and the OK button slides for
	 * 250.
	 */
	public static final int SHARING_ANIMATION_DURATION = 300;
	public static final 	int	SEND_BUTTON_ANIMATION_DURATION 			= 250;
	
	/**
	 * These indices must match the order of the addSectionAdapter calls in onCreate, since the
	 * finder object reports a section by its index.
	 */
	private static final int SECTION_SOCIAL = 0;
	private static final int SECTION_STATUS = 1;
	private static final int SECTION_CONTEST = 2;
	private static final int SECTION_RECENTS = 3;
	private static final int SECTION_CONTACTS = 4;
	private static final int SECTION_DUMMY_FOR_BUTTON_SPACE = 5;
	
	/**
	 * Loader ids, also given to each AddPeopleAdapter so its filter can run the matching query.
	 */
	private static final int LOADER_RECENTS = 0;
	private static final int LOADER_CONTACTS = 1;
	
	private static final int REQUEST_CODE_INVITE = 1;
	/**
	 * The six sharing target buttons; onClickSocialButton deselects every other member, so at most
	 * one stays selected.
	 */
	private Set<View> socialViews;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_muc_add_people);

		/** Initialize the Cancel Button here **/
		
		View cancelButton  = findViewById(R.id.cancel_button);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		
		TextView titleTextView = (TextView)findViewById(R.id.title);
		titleTextView.setTypeface(FontUtils.getTypefaceAvenirNextCondensedRegular());
		
		TextView okButton = (TextView)findViewById(R.id.button_text);
		okButton.setTypeface(FontUtils.getTypefaceAvenirNextCondensedRegular());
		mOKButton = okButton;
		// The OK button's frame starts fully transparent; onResume fades it in after a delay.
		getOKButtonLayoutView().setAlpha(0.0f);
		
		// Watches layout passes to detect the soft keyboard and to keep the OK button pinned to
		// the bottom.
		findViewById(R.id.main_holder).getViewTreeObserver().addOnGlobalLayoutListener(mainViewLayoutListener);
		
		mSearchText = (EditText) findViewById(R.id.search);
		mSearchText.setTypeface(FontUtils.getTypefaceAvenirNextCondensedRegular());
		mClearSearchTextButton = (ImageButton) findViewById(R.id.clearSearchButton);
		mClearSearchTextButton.setVisibility(View.INVISIBLE);
		mClearSearchTextButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// mSearching is cleared before filtering, so the completion callback re-checks the
				// remembered jids on the full list and then drops mSelectedJids.
				mSearching = false;
				mSearchText.setText(null);
				mSectionedAdapter.getFilter().filter(null, new Filter.FilterListener() {
					
					@Override
					public void onFilterComplete(int count) {
						setSelectedJids(mSelectedJids);
						mSelectedJids = null;
					}
				});
				KeyboardUtils.showSoftKeyboard(mSearchText);
			}
		});
		mSearchText.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// The selection is captured only when a search begins (mSelectedJids still null).
				// Later keystrokes reuse that list, because checked positions no longer map to the
				// same people once rows are filtered.
				String search = s.toString().trim();
				boolean isSearching = search.length() > 0 ? true : false;
				if (isSearching && mSelectedJids == null) {
					mSelectedJids = MucAddPeople.this.getSelectedJids();
				}
				mSearching = isSearching;
				mClearSearchTextButton.setVisibility(isSearching ? View.VISIBLE : View.INVISIBLE);
				// Filtering finishes asynchronously. On completion the rows of the remembered jids
				// are re-checked, and once the text is empty the list is dropped so checked
				// positions are authoritative again.
				mSectionedAdapter.getFilter().filter(search , new Filter.FilterListener() {
					
					@Override
					public void onFilterComplete(int count) {
						setSelectedJids(mSelectedJids);
						if (!mSearching) {
							mSelectedJids = null;
						}
					}
				});
			}
		});
		
		mSearchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
		    @Override
		    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		        boolean handled = false;
		        // Accepts both the IME search action and a raw Enter key-up. It only hides the
		        // keyboard, since the text watcher has already filtered.
		        if (actionId == EditorInfo.IME_ACTION_SEARCH || 
		        		(actionId == 0 && event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP)) {
		            handled = true;
		            KeyboardUtils.hideSoftKeyboard(mSearchText);
		        }
		        return handled;
		    }
		});
		
		Bundle bundle = getIntent().getExtras();
		// The list of messages is read only when no single message was supplied.
		messageToSend = (Cloud9Message) bundle.get(EXTRA_MESSAGE_TO_SEND);
		if (messageToSend == null) {
			 messageArrayToSend = bundle.getParcelableArrayList(EXTRA_TO_SEND_MULTIPLE_MESSAGE);
		}
		
		// Each optional extra below falls back to false, null or 0 when absent.
		if (bundle != null && bundle.containsKey(EXTRA_CREATE_NEW_MUC)) {
			mIsNewMuc = bundle.getBoolean(EXTRA_CREATE_NEW_MUC);
		} else {
			mIsNewMuc = false;
		}
		
		if (mIsNewMuc) {
			titleTextView.setText(R.string.title_activity_create_group);
		} else {
			titleTextView.setText(R.string.title_activity_add_people);
		}
		
		if (bundle != null && bundle.containsKey(EXTRA_MEMBERS_JID)) {
			mMemberJids = (ArrayList<String>) bundle.getStringArrayList(EXTRA_MEMBERS_JID);
		}
		
		if (bundle != null && bundle.containsKey(EXTRA_ADDED_JID)) {
			mAddedJids = bundle.getStringArrayList(EXTRA_ADDED_JID);
		}
		
		if (bundle != null && bundle.containsKey(EXTRA_IN_CHAT_WITH)) {
			mInChatWhit = bundle.getString(EXTRA_IN_CHAT_WITH);
		} else {
			mInChatWhit = null;
		}
		
		if(bundle != null && bundle.containsKey( EXTRA_VIDEO_DURATION)){
			mVideoDuration = bundle.getInt( EXTRA_VIDEO_DURATION);
		}
		else {
			mVideoDuration = 0;
		}
		
		if (bundle != null && bundle.containsKey(EXTRA_IS_PING_TEXT)) {
			mCameFromPingText = bundle.getBoolean(EXTRA_IS_PING_TEXT);
		} else {
			mCameFromPingText = false;
		}
		
		if (bundle != null && bundle.containsKey(EXTRA_IS_PING_VIDEO)) {
			mCameFromPingVideo = bundle.getBoolean(EXTRA_IS_PING_VIDEO);
		} else {
			mCameFromPingVideo = false;
		}
		
		if (bundle != null && bundle.containsKey(EXTRA_IS_PING_PHOTO)) {
			mCameFromPingPhoto = bundle.getBoolean(EXTRA_IS_PING_PHOTO);
		} else {
			mCameFromPingPhoto = false;
		}
		
		// The member cap applies only when none of the three ping flags is set; the value is
		// copied into the field a few lines below.
		boolean mLimitMaxUsers = mCameFromPingPhoto || mCameFromPingText || mCameFromPingVideo ? false:true;

		// Counts the local user plus existing members; with 3 members mUserNumber starts at 4.
		int numberOfUsers = 1;
		if (mMemberJids != null ) {
			numberOfUsers = mMemberJids.size()+ 1;
		}
		
		
		
		mShowOnlyTypingUsers = bundle.getBoolean(ONLY_TYPING_USERS, false);
		mUserNumber = numberOfUsers ;
		this.mLimitMaxUsers = mLimitMaxUsers;
		
		// Every section except the spacer shows a header, and setShowHeaderForEmptySections(false)
		// hides the headers of empty sections.
		mSectionedAdapter = new SectionedAdapter() {
			
			@Override
			protected boolean sectionHasHeader(int section) {
				boolean hasHeader = true;
				switch (section) {
					case SECTION_DUMMY_FOR_BUTTON_SPACE:
						hasHeader = false;
						break;
				}
				return hasHeader;
			}
			
			@Override
			protected View getHeaderForSection(int section, View convertView, ViewGroup parent) {
				// A header is inflated only when no recycled view is given, and the new view is
				// also stored in the section's header field. The contest label is a literal, not a
				// string resource.
				if (convertView == null) {
					switch (section) {
						case SECTION_RECENTS:
							convertView = (ViewGroup) LayoutInflater.from(MucAddPeople.this).inflate(R.layout.layout_header_muc_addpeople, mList, false);
							TextView label = (TextView) convertView.findViewById(R.id.header_muc_addpeople_label);
							label.setText(R.string.muc_add_people_recents_header);
							mRecentsHeader = (ViewGroup) convertView;
							break;
						case SECTION_CONTACTS:
							convertView = (ViewGroup) LayoutInflater.from(MucAddPeople.this).inflate(R.layout.layout_header_muc_addpeople, mList, false);
							label = (TextView) convertView.findViewById(R.id.header_muc_addpeople_label);
							label.setText(R.string.muc_add_people_friends_header);
							mFriendsHeader = (ViewGroup) convertView;
							break;
						case SECTION_STATUS:
							convertView = (ViewGroup) LayoutInflater.from(MucAddPeople.this).inflate(R.layout.layout_header_muc_addpeople, mList, false);
							label = (TextView) convertView.findViewById(R.id.header_muc_addpeople_label);
							label.setText(R.string.muc_add_people_status_header);
							mStatusHeader = (ViewGroup) convertView;
							break;
						case SECTION_CONTEST:
							convertView = (ViewGroup) LayoutInflater.from(MucAddPeople.this).inflate(R.layout.layout_header_muc_addpeople, mList, false);
							label = (TextView) convertView.findViewById(R.id.header_muc_addpeople_label);
							label.setText("Contest");
							mContestHeader = (ViewGroup) convertView;
							break;
						case SECTION_SOCIAL:
							convertView = (ViewGroup) LayoutInflater.from(MucAddPeople.this).inflate(R.layout.layout_header_muc_addpeople, mList, false);
							label = (TextView) convertView.findViewById(R.id.header_muc_addpeople_label);
							label.setText(R.string.muc_add_people_social_header);
							mSocialHeader = (ViewGroup) convertView;
							break;
					}
					// The typeface is set only at inflation; recycled headers already carry it.
					TextView tv = (TextView) convertView.findViewById(R.id.header_muc_addpeople_label);
                	tv.setTypeface(FontUtils.getTypefaceRobotoCondensedRegular());
				}
				return convertView;
			}
		};
		
		// Both adapters start without a cursor; onLoadFinished swaps cursors in.
		mRecentsAdapter = new AddPeopleAdapter(this,null, true, mSectionedAdapter, LOADER_RECENTS);
		mAddPeopleAdapter = new AddPeopleAdapter(this,null, true, mSectionedAdapter, LOADER_CONTACTS);
		
		mList = (ListView)findViewById(R.id.muc_add_list_view); 
		mList.setItemsCanFocus(false);
		// Multiple choice makes the ListView keep a checked flag per flat position of
		// mSectionedAdapter, headers included.
		mList.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
		mList.setOnItemClickListener(this);
		
		
		mSectionedAdapter.setShowHeaderForEmptySections(false);
		
		// Section 0 always has one row. Its view is inflated once, stored in mSharingHeader and
		// wired by setupSharingHeaderView; recycled views are returned unchanged.
		mSectionedAdapter.addSectionAdapter(new BaseAdapter() {
			
			@Override
			public long getItemId(int arg0) {
				return 0;
			}
			
			@Override
			public Object getItem(int position) {
				return null;
			}
			
			@Override
			public int getCount() {
				return 1;
			}
			
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				if (convertView == null) {
					convertView = (ViewGroup) LayoutInflater.from(MucAddPeople.this).inflate(R.layout.layout_sharing_contacts_row, mList, false);
					mSharingHeader = (ViewGroup) convertView;
					setupSharingHeaderView();
				}
				
				return convertView;
			}
		});
		
		
		mStatusAdapter = new AddPeopleStatusAdapter(this, mSectionedAdapter);
		mSectionedAdapter.addSectionAdapter(mStatusAdapter);
		
		mContestAdapter = new AddPeopleContestAdapter(this, mSectionedAdapter);
		mSectionedAdapter.addSectionAdapter(mContestAdapter);
		
		mSectionedAdapter.addSectionAdapter(mRecentsAdapter);
		mSectionedAdapter.addSectionAdapter(mAddPeopleAdapter);
		
		// Adds one blank row at the end of the list while the OK button is enabled, as tall as the
		// button.
		mDummySectionAdapterForButtonSpace = new BaseAdapter() {
			
			@Override
			public long getItemId(int arg0) {
				return 0;
			}
			
			@Override
			public Object getItem(int position) {
				return null;
			}
			
			@Override
			public int getCount() {
				return mOKButton.isEnabled() ? 1 : 0;
			}
			
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				if (convertView == null) {
					convertView = getLayoutInflater().inflate(R.layout.muc_add_people_dummy_cell, parent, false);
					// getOKButtonHeight falls back to 48dp before the button has been laid out.
					convertView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, getOKButtonHeight()));
				}
				return convertView;
			}
		};
		
		mSectionedAdapter.addSectionAdapter(mDummySectionAdapterForButtonSpace);
		
		mList.setItemsCanFocus(true);
		mList.setAdapter(mSectionedAdapter);
		
		
		
		// Ping flows relabel the title and button as send, and route the OK press as PingAdd.
		boolean isPing = mCameFromPingText || mCameFromPingPhoto || mCameFromPingVideo;
		
		if (isPing) { 
			titleTextView.setText(R.string.muc_add_people_title_send_to );
			okButton.setText(R.string.muc_add_people_send);
			getOKButtonLayoutView().setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					onAddPeoplePressed(HandlingType.PingAdd);
				}
			});
			
		} else {
			titleTextView.setText(R.string.muc_add_people_title_add_people);
			okButton.setText(R.string.muc_add_people_add);
			getOKButtonLayoutView().setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					onAddPeoplePressed(HandlingType.Add);
				}
			});
		}
			
		// Sets the button's first state from any checks, then starts both loaders; the cursors
		// arrive later in onLoadFinished.
		setOKButtonEnabled(hasCheckedItems());
		getSupportLoaderManager().initLoader(LOADER_RECENTS, null, this);
		getSupportLoaderManager().initLoader(LOADER_CONTACTS, null, this);
		// Queries the local user's row by the account jid, so mUserObserver can be registered on
		// it.
		mUserCursor = getContentResolver().query(UserContract.CONTENT_URI, new String[] {"*"}, 
				"jid = ?", new String[] {RegisterManager.getInstance().getAccount().getJid()}, null);
		
		mUserCursor.registerContentObserver(mUserObserver);
		
		final FacebookRegisterView fbRegisterView = (FacebookRegisterView) findViewById(R.id.fb_connect);
		fbRegisterView.setActivity(this);
		fbRegisterView.setUseSmallButton(true);
		// The register view is shown only for dummy accounts.
		fbRegisterView.setVisibility(RegisterManager.getInstance().getAccount().isDummy() ? View.VISIBLE : View.GONE);
		fbRegisterView.setListener(new FacebookRegisterView.FacebookRegisterViewListener() {
			
			@Override
			public void facebookRegisterViewFinishedRegister() {
				fbRegisterView.setVisibility(View.GONE);
				// After registration, a chat partner that was a dummy jid is replaced by the new
				// account jid. MainActivity is told, and both lists reload so recents and sort
				// order use the new jid.
				if (mInChatWhit != null && Account.isDummy(mInChatWhit) && ! RegisterManager.getInstance().getAccount().isDummy()){
					mInChatWhit = RegisterManager.getInstance().getAccount().getJid();
					MainActivity main = MainActivity.getInstance();
					main.updateTalkingJid(mInChatWhit);
					main.notifyChangeFromDummyToRealUser();
					restartLoaders();
				}
				PingMainComposerImageFragment imageFragment = PingMainComposerImageFragment.getInstance();
				if (imageFragment != null) {
					imageFragment.changedFromDummyToNewUser();
				}
				PingComposerVideo vframe = PingComposerVideo.getInstance();
				if (vframe != null) {
					vframe.changedFromDummyToNewUser();
				}
			}
		});
		
		// Chooses a preselection before any cursor has loaded. Only the status and contest rows
		// exist at this point, so only they can be found. With no members, no added jids, no
		// partner, a real account and no contest, the status row is checked.
		if ((mMemberJids != null && (!mMemberJids.isEmpty())) ||
			(mAddedJids != null && (!mAddedJids.isEmpty())) ||
			(mInChatWhit != null) ||
			(RegisterManager.getInstance().getAccount().isDummy()) ||
			C9IMContestManager.getInstance().inContestMode) {
			
			if (C9IMContestManager.getInstance().inContestMode) {
				toggleCheckWhitJid(C9IMContestManager.getInstance().contestContactJID);
			}
			
		} else {
			toggleCheckWhitJid("story@local");
		}
		
		
	}
	
	private void restartLoaders() {
		// Clearing these forces getRecents to recompute and lets the load count and the mAddedJids
		// pre-check start over.
		mRecentJids = null;
		mLoadedCursors = 0;
		mDidCheckUsers = false;	
		int c = mList.getCount();
		
		// Every row is unchecked first, because the new cursors can put different people at the
		// old positions.
		for (int position = 0; position < c; position++) {
			mList.setItemChecked(position, false);
		}
		getSupportLoaderManager().restartLoader(LOADER_RECENTS, null, this);
		getSupportLoaderManager().restartLoader(LOADER_CONTACTS, null, this);
	}

	@Override
	public void onDestroy(){
		// The observer is unregistered before the cursor is closed.
		mUserCursor.unregisterContentObserver(mUserObserver);
		mUserCursor.close();
		super.onDestroy();
	}
	
	@Override
	protected void onResume(){
		super.onResume();
		// Resets the count that processAdd compares with the selection size.
		mCountNonTypingUsers = 0;
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Handler handler = new Handler();
				// Fades the OK button's frame in 1500 ms after each resume.
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						getOKButtonLayoutView().setAlpha(1.0f);
					}
				}, 1500);
			}
		});
	}
	
	private void handleTemporaryUsersSelection(Set<User> users, HandlingType type, Set<String> jids) {
		final List<User> u = new ArrayList<User>(users);
		// The pending action is kept in fields because the yes path leaves for the invite screen
		// and resumes in onActivityResult under REQUEST_CODE_INVITE, while the no path runs
		// processAdd at once.
		mJidsToProcessAfterTemporaryHandler = jids;
		mHandlingTypeToProcessAfterTemporaryHandler = type;
		
		final MucAddPeople people = this;
		
		InviteAlertHelper.inviteAlertDialogForUsers(this, u, new Utils.YesNoDialogListener() {
			
			@Override
			public void yesPressed(DialogInterface dialog) {
				InviteAlertHelper.showInviteToUsersForResult(people, u, REQUEST_CODE_INVITE);
			}
			
			@Override
			public void noPressed(DialogInterface dialog) {
				people.processAdd(mHandlingTypeToProcessAfterTemporaryHandler, mJidsToProcessAfterTemporaryHandler);
			}
		});
	}
	
	private void setSelectedJids(List<String> jids) {
		// Clears every check, then re-checks the rows of the remembered jids. The loop reads
		// mSelectedJids, which is the list both callers pass. A jid absent from the filtered rows
		// (position -1) stays remembered but unchecked.
		if (jids != null) {
			final int c = mList.getCount();
			for (int position = 0; position < c; position++) {
				mList.setItemChecked(position, false);
			}
			for (String jid : mSelectedJids) {
				int idx = getPositionFromJid(jid);
				if (idx != -1) {
					mList.setItemChecked(idx, true);
				}
			}
			mSectionedAdapter.notifyDataSetChanged();
			setOKButtonEnabled(hasCheckedItems());
		}
	}
	
	/**
	 * Walks every flat position and maps each checked row to a jid. Recents and contacts rows give
	 * the cursor's jid column, the status row gives story@local, and the contest row gives the
	 * contest contact jid. Headers, the sharing row and the spacer add nothing.
	 */
	private List<String> getSelectedJids() {
		
		SparseBooleanArray array = mList.getCheckedItemPositions();
		int count = mSectionedAdapter.getCount();
		
		List<String> jids = new ArrayList<String>();
		int position;
			
		for (position = 0; position < count; position++) {
			if (array.get(position)) {
				SectionedAdapterPositionFinderObject obj = mSectionedAdapter.finderObjectForPosition(position);
				if (obj.section != null && !obj.isHeader) {
					if (obj.sectionIndex == SECTION_RECENTS || obj.sectionIndex == SECTION_CONTACTS){
						Cursor c = (Cursor) mSectionedAdapter.getItemForFinderObject(obj);
						int nJid = c.getColumnIndex("jid");
						jids.add(c.getString(nJid));
					}
					else if (obj.sectionIndex == SECTION_STATUS){
						jids.add("story@local");
					}
					else if (obj.sectionIndex == SECTION_CONTEST){
						jids.add(C9IMContestManager.getInstance().contestContactJID);
					}
				}	
			}
		}
		
		return jids;
	}
	
	private void fillSelectedUsers(Collection<String> jids, Collection<User> temporaryUsers) {
		// During a search, mSelectedJids is used because checked positions cover only the filtered
		// rows; otherwise the same walk as getSelectedJids runs.
		if (mSearching) {
			jids.addAll(mSelectedJids);
		} else {
			SparseBooleanArray array = mList.getCheckedItemPositions();
			int count = mSectionedAdapter.getCount();
			
			int position;
			
			for (position = 0; position < count; position++) {
				if (array.get(position)) {
					SectionedAdapterPositionFinderObject obj = mSectionedAdapter.finderObjectForPosition(position);
					
					if (obj.section != null && !obj.isHeader) {
						if (obj.sectionIndex == SECTION_RECENTS || obj.sectionIndex == SECTION_CONTACTS){
							Cursor c = (Cursor) mSectionedAdapter.getItemForFinderObject(obj);
							int nJid = c.getColumnIndex("jid");
							jids.add(c.getString(nJid));
						}
						else if (obj.sectionIndex == SECTION_STATUS){
							jids.add("story@local");
						}
						else if (obj.sectionIndex == SECTION_CONTEST){
							jids.add(C9IMContestManager.getInstance().contestContactJID);
						}
					}
				}
			}
		}
		// The partner and any chosen sharing jids are added last. Because the callers pass a
		// HashSet, a partner who is also checked appears only once.
		if (mInChatWhit != null) {
			jids.add(mInChatWhit);
		}
		if (mInChatWithSelf != null) {
			jids.add(mInChatWithSelf);
		}
		
		if (mInChatWithShare != null) {
			jids.add(mInChatWithShare);
		}
	}
	
	private void processAdd(HandlingType type, Set<String> jids) {
		// Contest participation is saved before any routing, even when the selection is empty.
		if (C9IMContestManager.getInstance().inContestMode) {
			C9IMContestManager.getInstance().saveParticipation();
		}
		
		if (type == HandlingType.Add) {
			// new muc wizard
			if (jids.size() > 0) {
				if (mIsNewMuc) {
					
					// When the non-typing count equals the selection size, the SMS invite prompt
					// is shown instead of the naming screen.
					if (mCountNonTypingUsers == jids.size()) {
						ArrayList<User> users = User.findAllByJid(jids);
						Utils.promptSMSInvite(users , this);
						
					} else {
						Intent intent = new Intent(this, MucNameRoom.class);
						intent.putStringArrayListExtra(EXTRA_MEMBERS_JID, new ArrayList<String>(jids));
						// A single Parcelable message takes precedence; otherwise a non-empty
						// message list is forwarded.
						if (messageToSend instanceof Parcelable)
							intent.putExtra(EXTRA_MESSAGE_TO_SEND, (Parcelable)messageToSend);
						else
							if (messageArrayToSend != null && !(messageArrayToSend.isEmpty())){
								intent.putParcelableArrayListExtra(EXTRA_TO_SEND_MULTIPLE_MESSAGE, messageArrayToSend);
							}
						// Hashtags are attached only when a sharing target is selected and its
						// text is non-empty, as getHashTagsForSharing decides.
						String hashTags = getHashTagsForSharing();
						if(hashTags != null){
							intent.putExtra(MuSharingFragmentActivity.EXTRA_INCLUDE_HASHTAGS_SHARING, hashTags);
						}
						startActivityForResult(intent, CREATE_MUC);
						Utils.setEnterAnimation(this);
					}
					
				} else {
					// Adding to an existing group returns the jids directly with RESULT_OK.
					Intent intent = new Intent();
					intent.putStringArrayListExtra(EXTRA_NEW_MEMBERS_JID, new ArrayList<String>(jids));

					String hashTags = getHashTagsForSharing();
					if(hashTags != null){
						intent.putExtra(MuSharingFragmentActivity.EXTRA_INCLUDE_HASHTAGS_SHARING, hashTags);
					}
					setResult(RESULT_OK, intent);
					finish();
					Utils.setLeaveAnimation(this);
				}
			}
			
		} else if (type == HandlingType.PingAdd) {
			Intent resultData = new Intent();
			ArrayList<String> jidsList = new ArrayList<String>(jids);
			String hashTags = getHashTagsForSharing();
			if (hashTags != null) {
				resultData.putExtra(MuSharingFragmentActivity.EXTRA_INCLUDE_HASHTAGS_SHARING, hashTags);
			}

			// When mAddedJids was given, the recipients go back as new members with RESULT_OK;
			// otherwise under jids_array with a ping-specific code.
			if (mAddedJids != null) {
				resultData.putStringArrayListExtra(EXTRA_NEW_MEMBERS_JID, jidsList);
				setResult(RESULT_OK, resultData);
				finish();
				Utils.setLeaveAnimation(this);
			} else {
				// The result code depends on the ping kind: 12 for text, 1 for video and 2
				// otherwise. The last branch's condition is true whenever it is reached, because
				// the video case was handled just above.
				if (mCameFromPingText) {
					resultData.putStringArrayListExtra("jids_array", jidsList);
					setResult(12, resultData);
				} else if (mCameFromPingVideo) {
					resultData.putStringArrayListExtra("jids_array", jidsList);
					setResult(1, resultData);
				} else if (!mCameFromPingVideo) {
					resultData.putStringArrayListExtra("jids_array", jidsList);
					setResult(2, resultData);
				}
				MucAddPeople.this.finish();
			}
		}
	}
	
	private void onAddPeoplePressed(HandlingType type) {
		
		Set<String> jids = new HashSet<String>();
		Set<User> temporaryUsers = new HashSet<User>();
		
		// temporaryUsers comes back from fillSelectedUsers; when it is empty, processAdd runs
		// directly.
		fillSelectedUsers(jids, temporaryUsers);
		
		if (temporaryUsers.size() > 0) {
			handleTemporaryUsersSelection(temporaryUsers, type, jids);
		} else {
			processAdd(type, jids);
		}
		
			
	}
	
	/** Called when the back button is pressed **/
	public void onBackPressed() {
		
		//If we have hidden the keyboard but left the editText opened do this
		FrameLayout layout =(FrameLayout) findViewById(R.id.fake_hashtags_holder);
		// A visible hashtag overlay absorbs the first back press and commits its text; only the
		// next press cancels.
		if(layout != null && layout.getVisibility() == View.VISIBLE) {
			showEditTextForHashTags(false);
			return;
		}
		else{	
			Intent returnIntent = new Intent();
	    	
	        // Cancelling returns RESULT_CANCELED with an empty intent.
	        setResult(RESULT_CANCELED, returnIntent);
			finish();
			Utils.setLeaveAnimation(this);
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent dataIntent) {
		super.onActivityResult(requestCode, resultCode, dataIntent);
		
		// A successful group creation is passed straight through to this activity's caller.
		if (requestCode == CREATE_MUC && resultCode == RESULT_OK) {
			setResult(RESULT_OK, dataIntent);
			finish();	
			Utils.setLeaveAnimation(this);
		} else if (requestCode == REQUEST_CODE_INVITE) {
			processAdd(mHandlingTypeToProcessAfterTemporaryHandler, mJidsToProcessAfterTemporaryHandler);
		} 
	}

	private int getContactsCount() {
		ContentResolver cr = getContentResolver();
		
		// count(*) yields one row, read from column 0; it counts users flagged contact=1.
		Cursor c = cr.query(UserContract.CONTENT_URI, new String [] {"count(*) AS count"}, "contact=?", new String[] {"1"}, null);
		c.moveToFirst();
		int contactsCount = c.getInt(0);
		c.close();
		
		return contactsCount;
	}
	
	/**
	 * Builds the body of a SQL IN list, escaping each value with sqlEscapeString. For example,
	 * [a@x, b'c] becomes 'a@x', 'b''c'. An empty collection gives an empty string, so callers
	 * check for size > 0 first.
	 */
	private static String sqlInList(Collection<String> values) {
		StringBuilder sb = new StringBuilder();
		for (String value : values) {
			if (sb.length() > 0) {
				sb.append(", ");
			}
			sb.append(DatabaseUtils.sqlEscapeString(String.valueOf(value)));
		}
		return sb.toString();
	}
	
	private List<String> getRecents() {
		// The result is cached until restartLoaders, so both loaders and every filter pass see the
		// same recents.
		if (mRecentJids == null) {
			int contactsCount = getContactsCount();
			// Records the count that onLoadFinished compares against to notice contact changes.
			mContactsCountInRecents = contactsCount;
			
			// With fewer than four contacts the recents section stays empty. For example, 3
			// contacts gives 4 < 5, so the list is empty; 4 contacts gives 5, so recents are
			// computed.
			if (contactsCount + 1 < 5)  {
				mRecentJids = new ArrayList<String>();
				return mRecentJids;
			}
			
			String selectedJidsToExclude = null;

			if (mMemberJids != null && mMemberJids.size() > 0) {
				// Chats with current members are left out of the chat query.
				selectedJidsToExclude = "chat_with NOT IN (" + sqlInList(mMemberJids) + ") ";
			}
			
			ContentResolver cr = getContentResolver();
			Cursor c = cr.query(PingChatContract.CONTENT_URI, new String [] {"chat_with"}, 
					selectedJidsToExclude, null, "last_message_activity_date DESC");
			
			
			int cursorSize = c != null ? c.getCount() : 0;
			int membersSize = mMemberJids != null ? mMemberJids.size() : 0;
			
			// Member jids come first, then chat partners from newest activity to oldest. The
			// loaders sort by name, so this order affects only the IN list, not the display.
			List<String> recentJids = new ArrayList<String>(cursorSize + membersSize + 1);
			
			if (mMemberJids != null) {
				recentJids.addAll(mMemberJids);
			}
			
			if (c != null) {
				int idx_jid = c.getColumnIndex("chat_with");
				while (c.moveToNext()) {
					recentJids.add(c.getString(idx_jid));
				}
				c.close();
			}
			
			// The partner is moved to the front, and remove first avoids listing it twice.
			if (mInChatWhit != null) {
				recentJids.remove(mInChatWhit);
				recentJids.add(0, mInChatWhit);
			}
			mRecentJids = recentJids;
		}
		return mRecentJids;
	}
	
	/**
	 * Runs the same queries as onCreateLoader, plus a name filter. The AddPeopleAdapter filter
	 * calls it from Filter's worker thread.
	 */
	public Cursor cursorForLoaderId(int id, CharSequence constraint) {
		String myJid = RegisterManager.getInstance().getAccount().getJid();
		Cursor c = null;
		
		if (id == LOADER_RECENTS) {
			List<String> recentJids = getRecents();
			String query = null; 
			String selection;
			
			String extraSelection = null;
			String sortOrder = null;
			String[] selectionArgs = null;
			
			if (recentJids != null && recentJids.size() > 0) {
				selection = "jid IN (" + sqlInList(recentJids) + ") ";
			} else {
				// With no recents the selection matches only a jid literally equal to no_one.
				selection = "jid='no_one'";
			}
			
			if (constraint == null) {
				query = "";
			} else {
				query = constraint.toString().trim();
			}
			
			// A row matches when its realname contains the query, or when realname is null or
			// empty and its username contains it. The args {query, "", query} fill the three
			// placeholders in that order. For query ann, Joanna matches; a row with no realname
			// and username annie matches; a row named Bob with username annie does not.
			if (query.length() > 0) {
				String realnameMatch = "(realname LIKE '%' || ? || '%')";
				String usernameMatch = "(username LIKE '%' || ? || '%')";
				String noRealnameMatch = "(realname IS NULL OR realname=?)";
				
				extraSelection = " AND (" + realnameMatch + " OR (" +  noRealnameMatch+ " AND " + usernameMatch+")" + ")"; 
				selectionArgs = new String[] {query, "", query};
			}
			
			if (extraSelection != null) {
				selection += extraSelection;
			}
			
			// jid='x' DESC sorts the partner first, since the comparison yields 1 for that row and
			// 0 for others. Then comes case-insensitive realname||username.
			if (mInChatWhit == null) {
				sortOrder = "lower(columnC) ASC";
			} else {
				sortOrder = "jid=" + DatabaseUtils.sqlEscapeString(mInChatWhit) + " DESC,lower(columnC) ASC";
			}
			
			c = getContentResolver().query(UserContract.CONTENT_URI, new String[] {"realname||username AS columnC", "*"} ,
				selection,
				selectionArgs,
				sortOrder);
		
		} else {
			ArrayList<String> selection = new ArrayList<String>();
			ArrayList<String> selectionArgs = new ArrayList<String>();
			// Contacts are rows flagged contact=1 plus the user's own row. Each clause's arguments
			// are appended in the same order as its placeholders.
			selection.add("(contact=? OR jid=?)"); selectionArgs.add("1"); selectionArgs.add(myJid);
			String query = null; 
			
			if (mShowOnlyTypingUsers) {
				selection.add("is_typing_user=?");	selectionArgs.add("1");
			} 
			if (mMemberJids != null && mMemberJids.size() > 0) {
				selection.add("jid NOT IN (" + sqlInList(mMemberJids) + ") ");
			}
			List<String> recentJids = getRecents();
			if (recentJids != null && recentJids.size() > 0 ) {
				// Recents are excluded here, so a person shows in at most one of the two cursor
				// sections.
				selection.add("jid NOT IN (" + sqlInList(recentJids) + ") ");
			}
			
			if (constraint == null) {
				query = "";
			} else {
				query = constraint.toString().trim();
			}
			
			if (query.length() > 0) {
				String realnameMatch = "(realname LIKE '%' || ? || '%')";
				String usernameMatch = "(username LIKE '%' || ? || '%')";
				String noRealnameMatch = "(realname IS NULL OR realname=?)";
				
				selection.add("(" + realnameMatch + " OR (" +  noRealnameMatch+ " AND " + usernameMatch+")" + ")" ); 
				selectionArgs.add(query);
				selectionArgs.add("");
				selectionArgs.add(query);
			}
			
			
			// The clauses are joined with AND and the arguments passed as a matching array.
			String[] finalArgs = new String[selectionArgs.size()];
			selectionArgs.toArray(finalArgs);
			
			c = getContentResolver().query(UserContract.CONTENT_URI, new String[] {"realname||username AS columnC", "*" } ,
					TextUtils.join(" AND ", selection),
					finalArgs,
					"lower(columnC) ASC");
		}
		
		return c;
	}
	
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		String myJid =  RegisterManager.getInstance().getAccount().getJid();
		
		// Same recents selection and sort as cursorForLoaderId, without a name filter.
		if (id == LOADER_RECENTS) {
			List<String> recentJids = getRecents();
			String selection;
			if (recentJids != null && recentJids.size() > 0) {
				selection = "jid IN (" + sqlInList(recentJids) + ") ";
			} else {
				selection = "jid='no_one'";
			}
			String sortOrder;
			if (mInChatWhit == null) {
				sortOrder = "lower(columnC) ASC";
			} else {
				sortOrder = "jid=" + DatabaseUtils.sqlEscapeString(mInChatWhit) + " DESC,lower(columnC) ASC";
			}
			
			return new CursorLoader(MucAddPeople.this, UserContract.CONTENT_URI, new String[] {"realname||username AS columnC", "*"} , selection, null, sortOrder);
			
		} else {
			// Same contacts clauses as cursorForLoaderId, without a name filter; the loader reruns
			// the query when its content changes.
			ArrayList<String> selection = new ArrayList<String>();
			ArrayList<String> selectionArgs = new ArrayList<String>();
			selection.add("(contact=? OR jid=?)"); selectionArgs.add("1"); selectionArgs.add(myJid);
			
			if (mShowOnlyTypingUsers) {
				selection.add("is_typing_user=?");	selectionArgs.add("1");
			} 
			if (mMemberJids != null && mMemberJids.size() > 0) {
				selection.add("jid NOT IN (" + sqlInList(mMemberJids) + ") ");
			}
			List<String> recentJids = getRecents();
			if (recentJids != null && recentJids.size() > 0 ) {
				selection.add("jid NOT IN (" + sqlInList(recentJids) + ") ");
			}
			
			String[] finalArgs = new String[selectionArgs.size()];
			selectionArgs.toArray(finalArgs);
			
			return new CursorLoader(MucAddPeople.this, UserContract.CONTENT_URI, new String[] {"realname||username AS columnC", "*" } ,
					TextUtils.join(" AND ", selection),
					finalArgs,
					"lower(columnC) ASC");
		}		
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		// If the contact count changed since recents were computed, both loaders restart and this
		// cursor is not shown, because the recents threshold and exclusions depend on that count.
		int contactsCount = getContactsCount();
		if (contactsCount != mContactsCountInRecents) {
			restartLoaders();
		} else {
			if (loader.getId() == LOADER_RECENTS) {
				mRecentsAdapter.swapCursor(data);
				mLoadedCursors++;
			} else {
				mAddPeopleAdapter.swapCursor(data);
				mLoadedCursors++;
			}
			// This runs only when the count reaches exactly 2, so later reloads that push it to 3
			// or more do not repeat it. The added jids are toggled, so a jid listed twice ends up
			// unchecked.
			if (mLoadedCursors == 2) {
				if (mAddedJids != null && !mDidCheckUsers) {
					mDidCheckUsers = true;
					for (String jid: mAddedJids) {
						toggleCheckWhitJid(jid);
					}
				}
				// The partner is re-checked; toggleCheckWhitJid never unchecks it.
				if (mInChatWhit != null) {
					toggleCheckWhitJid(mInChatWhit);
				}
			}
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Each adapter drops its cursor when its loader resets.
		if (loader.getId() == LOADER_RECENTS) {
			mRecentsAdapter.swapCursor(null);
		} else {
			mAddPeopleAdapter.swapCursor(null);
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> adapter, View view, int pos, long id) {
		// Any ListView header views are subtracted before the position is mapped to a section.
		int headersCount = mList.getHeaderViewsCount();
		if (headersCount == 1 && pos == 0)  {
			return;
		}
		int position = pos - headersCount;
		
		SectionedAdapterPositionFinderObject obj = mSectionedAdapter.finderObjectForPosition(position);
		if (obj.section != null && !obj.isHeader) {
			String jidAtPosition = null;
			boolean isSelected = false;
			boolean isStatus = false;
			// The current state is read from the row's check image, and the jid is derived from
			// the section kind.
			if (obj.sectionIndex == SECTION_RECENTS || obj.sectionIndex == SECTION_CONTACTS) {
				isSelected = mAddPeopleAdapter.isRowSelected(view);
				Cursor c = (Cursor) mSectionedAdapter.getItemForFinderObject(obj);
				jidAtPosition = c.getString(c.getColumnIndex("jid"));
			}
			else if (obj.sectionIndex == SECTION_STATUS){
				isSelected = mAddPeopleAdapter.isRowSelected(view);
				jidAtPosition = "story@local";
				isStatus = true;
			}
			else if (obj.sectionIndex == SECTION_CONTEST){
				isSelected = mAddPeopleAdapter.isRowSelected(view);
				jidAtPosition = C9IMContestManager.getInstance().contestContactJID;
			}
			
			boolean newState = !isSelected;
			
			// A click on the partner's row always asks for the checked state.
			if (jidAtPosition != null && jidAtPosition.equalsIgnoreCase(mInChatWhit)) {
				newState = true;
			}
			
			// Outside ping flows, every row except the status row counts toward MAX_USERS. A
			// selection when mUserNumber is already 15 or more shows the limit dialog and leaves
			// the row unchecked.
			if(mLimitMaxUsers && !isStatus){
				if ((mUserNumber>= MAX_USERS) && newState) {
					Utils.addSimpleDialog(App.getInstance().getCurrentContext(), R.string.oops, R.string.muc_user_limit_reached);
					newState = false;
					changeRowLayout(pos,false, view, obj);
				} else {

					changeRowLayout(pos, newState, view, obj);
					
					if (newState) {
						mUserNumber++;
					}else {
						mUserNumber--;
					}
				}
			}else {
				changeRowLayout(pos,newState , view, obj);
			}
			
			// During a search, the remembered list follows each click, and the button is updated
			// from that list.
			if (mSearching) {
				if (newState) {
					mSelectedJids.add(jidAtPosition);
				} else {
					mSelectedJids.remove(jidAtPosition);
				}
				setOKButtonEnabled(hasCheckedItems());
			}
		}
	}

	
	private void changeRowLayout(int position, boolean newState, View row, SectionedAdapterPositionFinderObject obj) {
		// Sets the list's check flag and, through the owning adapter, the row's check image. The
		// adapter also updates the OK button.
		mList.setItemChecked(position, newState);
		
		if (obj.sectionIndex == SECTION_RECENTS) {
			mRecentsAdapter.changeRowLayout(newState, row);
		} else if (obj.sectionIndex == SECTION_CONTACTS){
			mAddPeopleAdapter.changeRowLayout(newState, row);
		}
		else if (obj.sectionIndex == SECTION_STATUS){
			mStatusAdapter.changeRowLayout(newState, row);
		} else if (obj.sectionIndex == SECTION_CONTEST) {
			mContestAdapter.changeRowLayout(newState, row);
		}
	}
	
	public boolean  hasCheckedItems() {
		if (!mSearching) {
			// Scans the values rather than the size, since unchecked positions can remain in the
			// array as false entries.
			SparseBooleanArray choices = mList.getCheckedItemPositions();
			boolean hasChecked = false;
			for (int i = 0 ; i < choices.size() ; i++) {
				if ( choices.valueAt(i) == true) {
					hasChecked = true;
					break;
				}
			}
			return hasChecked;
		} else {
			// During a search, the remembered jids decide instead.
			return !mSelectedJids.isEmpty() ;
		}
	}
	
	private View mOKButtonLayout = null;
	
	private boolean mAnimatingOKButton = false;

	public View getOKButtonLayoutView() {
		// The button frame is looked up once and cached.
		if (mOKButtonLayout == null) {
			mOKButtonLayout = findViewById(R.id.button_text_frame);
		}
		return mOKButtonLayout;
	}
	
	
	private void adjustOKButtonIfNeeded() {
		// Skipped while a slide animation runs, so that slide's own end handler re-pins instead.
		if (mOKButton.isEnabled() && !mAnimatingOKButton) {
			ViewGroup viewGroup = (ViewGroup) ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0);
			int viewHeight = viewGroup.getHeight();
			View v = getOKButtonLayoutView();
			int y = (int) v.getY();
			// Pins the frame to the bottom of the content root. For a 1200 px tall root and a 96
			// px button, y becomes 1104. A zero-length animator moves it at once.
			int newY = viewHeight-getOKButtonHeight();
			if (y != newY) {
				ObjectAnimator anim1 = ObjectAnimator.ofFloat(v, "y", y, newY);
				anim1.setDuration(0);
				anim1.start();
			}
		}
	}
	
	private void setOKButtonEnabled(final boolean enabled) {
		
		boolean currentState = mOKButton.isEnabled();
		
		// The slide animations run only when the enabled state changes; otherwise only the alpha
		// is set.
		if ( currentState !=  enabled) {
			mOKButton.setEnabled(enabled);
			if ( enabled) {
				mOKButton.setAlpha(enabled ? 1.0f :0.0f);
				
				ViewGroup viewGroup = (ViewGroup) ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0);
				int viewHeight = viewGroup.getHeight();
				View v = getOKButtonLayoutView();
				// Slides the frame from its current y to the bottom edge; the flag keeps
				// adjustOKButtonIfNeeded away until the slide ends.
				ObjectAnimator anim1 = ObjectAnimator.ofFloat(v, "y", v.getY(), viewHeight-getOKButtonHeight());
				anim1.setDuration(SEND_BUTTON_ANIMATION_DURATION);
				mAnimatingOKButton = true;
				anim1.addListener(new Animator.AnimatorListener() {
					
					@Override
					public void onAnimationStart(Animator animation) {}
					
					@Override
					public void onAnimationRepeat(Animator animation) {}
					
					@Override
					public void onAnimationEnd(Animator animation) {
						mAnimatingOKButton = false;
						// At the end of the slide the spacer row is refreshed and the frame is
						// re-pinned to the bottom.
						addRuleToListAboveButton(enabled);
						adjustOKButtonIfNeeded();
					}
					
					@Override
					public void onAnimationCancel(Animator animation) {}
				});
				anim1.start();
			} else {
				// Slides the frame down to the display height. Alpha goes to 0 at the end or on
				// cancel, unless the button was re-enabled meanwhile.
				ObjectAnimator anim2 = ObjectAnimator.ofFloat(getOKButtonLayoutView(), "y", getOKButtonLayoutView().getY(), Utils.getDisplayHeight(this));
				anim2.setDuration(SEND_BUTTON_ANIMATION_DURATION);
				anim2.addListener(new Animator.AnimatorListener() {
					
					@Override
					public void onAnimationStart(Animator animation) {
						addRuleToListAboveButton(enabled);
					}
					
					@Override
					public void onAnimationRepeat(Animator animation) {}
					
					@Override
					public void onAnimationEnd(Animator animation) {
						mOKButton.setAlpha(mOKButton.isEnabled() ? 1.0f :0.0f);
					}
					
					@Override
					public void onAnimationCancel(Animator animation) {
						mOKButton.setAlpha(mOKButton.isEnabled() ? 1.0f :0.0f);
					}
				});
				anim2.start();
			}
			
		} else {
			mOKButton.setAlpha(enabled ? 1.0f :0.0f);
		}
			
	}
	
	private int getOKButtonHeight() {
		int h = getOKButtonLayoutView().getHeight();
		// A height of 0 or less means the frame has not been laid out yet.
		if (h <= 0) {
			h = (int) Utils.convertDpToPixel(48, this);
		}
		return h;
	}
	
	private void addRuleToListAboveButton(boolean enabled) {
		// Copies the list's layout params with or without an ABOVE rule, then notifies the spacer
		// adapter so its one-row count follows the button state.
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(mList.getLayoutParams());
		if (enabled) {
			lp.addRule(RelativeLayout.ABOVE, getOKButtonLayoutView().getId());
		} else {
			lp.addRule(RelativeLayout.ABOVE, 0);
		}
		mDummySectionAdapterForButtonSpace.notifyDataSetChanged();
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		// Returning false leaves query text handling to the SearchView.
		return false;
	}
	
	@Override
	public boolean onQueryTextChange(String newText) {
		return false;
	}
	
	@Override
	public boolean onSuggestionSelect(int position) {
		return false;
	}
	
	@Override
	public boolean onSuggestionClick(int position) {
		
		// The position is mapped through mSearchSectionedAdapter. Section index 3 holds cursor
		// rows and index 2 holds User objects; other sections give no jid.
		SectionedAdapterPositionFinderObject obj = mSearchSectionedAdapter.finderObjectForPosition(position);
		
		if (obj.section != null && !obj.isHeader) {
			String jid = null;
			
			if (obj.sectionIndex == 3) {
				Cursor c = (Cursor) mSearchSectionedAdapter.getItemForFinderObject(obj);
				jid = c.getString(c.getColumnIndex("jid"));
			} else if (obj.sectionIndex == 2) {
				User u = (User) mSearchSectionedAdapter.getItemForFinderObject(obj);
				jid = u.getJid();
			}
			
			if (jid != null) {
				toggleCheckWhitJid(jid);
			}
			// The query is cleared, focus dropped and the search item collapsed, even when no jid
			// was found.
			mSearchView.setQuery("", false);
			mSearchView.clearFocus();
			mSearchButton.collapseActionView();
		}
		return true;
	}
	
	private void toggleCheckWhitJid(String jid) {
		// A jid with no visible row is ignored.
		int position = getPositionFromJid(jid);
		if (position == -1) {
			return;
		}
		// Any row is toggled except a partner row that is already checked, so the partner can be
		// checked here but never unchecked. This does not change mUserNumber or mSelectedJids.
		if (mInChatWhit == null || !jid.equalsIgnoreCase(mInChatWhit) || !mList.isItemChecked(position)) {
			mList.setItemChecked(position, !mList.isItemChecked(position));
			setOKButtonEnabled(hasCheckedItems());
		}
	}
	
	private int getPositionFromJid(String jid) {
		// Linear scan over all flat positions, comparing jids case-insensitively. It returns the
		// first match or -1, for example when search filtering has hidden the row.
		boolean breakValue = false ;
		int returnValue = -1;
		int count = mSectionedAdapter.getCount();
		
		for (int position = 0; position < count && !breakValue; position++) {
			SectionedAdapterPositionFinderObject obj = mSectionedAdapter.finderObjectForPosition(position);
			String jidAtPosition = null;
			if (obj.section != null && !obj.isHeader) {
				if (obj.sectionIndex == SECTION_RECENTS || obj.sectionIndex == SECTION_CONTACTS){
					Cursor c = (Cursor) mSectionedAdapter.getItemForFinderObject(obj);
					jidAtPosition = c.getString(c.getColumnIndex("jid"));
				}
				else if (obj.sectionIndex == SECTION_STATUS) {
					jidAtPosition = "story@local";
				}
				else if (obj.sectionIndex == SECTION_CONTEST) {
					jidAtPosition = C9IMContestManager.getInstance().contestContactJID;
				}
				
				if (jid.equalsIgnoreCase(jidAtPosition)) {
					breakValue = true;
					returnValue = position;
				}
			}
		}
		
		return returnValue;
	}
	
	public boolean isJidchecked(String jid) {
		// During a search the remembered list is used, because the row may be filtered out.
		if (mSearching) {
			return mSelectedJids.contains(jid);
		} else {
			int position = getPositionFromJid(jid);
			boolean isChecked = position > -1 ? mList.isItemChecked(position) : false;
			return isChecked;
		}
	}
	


	@Override
	public boolean onMenuItemActionExpand(MenuItem item) {
		// Returning true lets only the search item expand or collapse.
		switch (item.getItemId()) {
			case R.id.action_search:
				
				break;
			default:
				return false;
		}
		return true;
	}

	@Override
	public boolean onMenuItemActionCollapse(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.action_search:
				
				break;
			default:
				return false;
		}
		return true;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    boolean handled = false;
	    // Back goes through onBackPressed; other keys return false without calling the superclass.
	    switch (keyCode) {
	        case KeyEvent.KEYCODE_BACK:
	        	onBackPressed();
	            handled = true;
	            break;
	    }
	    return handled;
	}
	
	/**
	 * Binds user cursor rows for the recents or contacts section. The check image is driven by the
	 * ListView's checked state, and the filter re-queries through cursorForLoaderId.
	 */
	private class AddPeopleAdapter extends CursorAdapter {
		private int mLoaderId;
		/**
		 * Held weakly, so this adapter keeps no strong reference to its sectioned parent.
		 */
		private WeakReference<SectionedAdapter> mSectionedAdapter = null;
		private ImageLoader mImageLoader = null;
		private DisplayImageOptions mDisplayImageOptions = null;
		private ImageLoadingListener mImageLoadingListener = null;
		private UserManager userManager;
		
		private boolean mForceEmpty = false;
		private Filter mFilter = null;
		
		public AddPeopleAdapter(Context context, Cursor c, boolean autoRequery, SectionedAdapter sectionedAdapter, int loaderId) {
			super(context, c, autoRequery);
			
			mImageLoader = ImageLoader.getInstance();
			mDisplayImageOptions = ImageUtils.getUserInitialsImageDisplayOptions();
			mSectionedAdapter = new WeakReference<SectionedAdapter>(sectionedAdapter);
			this.userManager = UserManager.getInstance();
			mImageLoadingListener = ImageUtils.getUserInitialsImageLoadingListener();
			mLoaderId = loaderId;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// position is local to this adapter. It is converted to the flat position so the check
			// image shows the ListView's state, and that flat position is stored in the image's
			// tag.
			View row = super.getView(position, convertView, parent);

			if (mSectionedAdapter != null) {
				SectionedAdapter sectionedAdapter = mSectionedAdapter.get();
				if (sectionedAdapter != null) {
					int sectionedPositionToPosition = sectionedAdapter.sectionedPositionToPosition(position, this);
					boolean state = mList.isItemChecked(sectionedPositionToPosition);
					ImageView btn = ((ViewHolder)row.getTag()).entryCheck;
					btn.setSelected(state);
					btn.setTag(Integer.valueOf(sectionedPositionToPosition));
				
				}
			}
			return row;
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
		    int position = cursor.getPosition();
            User user = User.loadFromCursor(cursor);
            ViewHolder holder = (ViewHolder) view.getTag();
            holder.userInitialsView.setTag(user);

            // Colours alternate by cursor position: even rows use the blue checkbox and #00ffff,
            // odd rows the pink checkbox and #ff237e.
            boolean isLeft = (position % 2 == 1);

            holder.entryCheck.setImageResource(isLeft ? R.drawable.typ_checkbox_button_pink : R.drawable.typ_checkbox_button_blue);
            int color = Color.parseColor(isLeft ? "#ff237e" : "#00ffff");
            holder.userBGCircle.setBackgroundColor(color);
            holder.userInitialsView.setTextColor(color);

            // The block marker follows UserManager's block list for this jid.
            if (userManager.isUserWithJidBlocked(user.getJid()))
                holder.userBlockedImageView.setVisibility(View.VISIBLE);
			else
				holder.userBlockedImageView.setVisibility(View.INVISIBLE);


            String name = user.getName();
            holder.usernameTextView.setText(name);

            String url = user.getPhotoURL();

            if (url != null && url.startsWith("content://")) {
                mImageLoader.cancelDisplayTask(holder.userPhotoImageView);
                Bitmap thumb = ExtraContactsLoader.getContactBitmapFromURI(mContext, Uri.parse(url));

                if (thumb != null) {
                    holder.userPhotoImageView.setImageBitmap(thumb);
                    holder.userInitialsView.setText(null);
                } else {
                    holder.userPhotoImageView.setImageResource(R.drawable.black_pixel);
                    holder.userInitialsView.setText(user.getInitials());
                }
            } else {
                mImageLoader.displayImage(url,holder.userPhotoImageView, mDisplayImageOptions, mImageLoadingListener);
            }
		}
		
		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			View view = LayoutInflater.from(context).inflate(R.layout.add_people_row, parent, false);
			ViewHolder holder = new ViewHolder();
			holder.usernameTextView = (TextView) view.findViewById(R.id.muc_username);
			holder.userPhotoImageView = (ImageView) view.findViewById(R.id.muc_user_photo);
			holder.userBlockedImageView = (ImageView) view.findViewById(R.id.user_photo_block);
			holder.entryCheck = (ImageView) view.findViewById(R.id.muc_addPeopleEntryCheck);
			holder.userBGCircle = (RoundedImageView)view.findViewById(R.id.user_photo_background);
			holder.userBGCircle.mutateBackground(true);
			holder.userInitialsView = (TextView)view.findViewById(R.id.user_initials);
			holder.userInitialsView.setTypeface(FontUtils.getTypefaceRobotoCondensedLight());
			// The photo view is tagged with its initials view, and bindView later tags the
			// initials view with the bound User.
			holder.userPhotoImageView.setTag(holder.userInitialsView);
			view.setTag(holder);
			holder.usernameTextView.setTypeface(FontUtils.getTypefaceJochamRegular());
			return view;
		}
		
		public boolean isRowSelected(View row) {
			// Selection is read from the check image, not from the ListView.
			ImageView button = ((ViewHolder) row.getTag()).entryCheck;
			return button.isSelected();
		}
		
		public void changeRowLayout(boolean newState, View row) {
			ImageView button = ((ViewHolder) row.getTag()).entryCheck;
			button.setSelected(newState);
			// Checking enables the button at once; unchecking recomputes from the whole selection.
			if (newState) {
				setOKButtonEnabled(true);
			} else {
				setOKButtonEnabled(hasCheckedItems());
			}
		}
		
		public void setForceEmpty(boolean forceEmpty) {
			// The adapter is notified only when the flag actually changes; while it is set,
			// getCount reports 0.
			if (forceEmpty != mForceEmpty) {
				mForceEmpty = forceEmpty;
				
				notifyDataSetChanged();
			}
		}
		
		@Override
		public int getCount() {
			return mForceEmpty ? 0 : super.getCount(); 
		}
		
		@Override
		public Filter getFilter() {
			if (mFilter == null) {
				// Created once and reused. performFiltering builds the cursor off the UI thread,
				// and publishResults installs it with changeCursor, which closes the previous
				// cursor.
				mFilter = new Filter() {
					
					@Override
					protected void publishResults(CharSequence constraint, FilterResults results) {
						changeCursor((Cursor)results.values);
					}
					
					@Override
					protected FilterResults performFiltering(CharSequence constraint) {
						Cursor c = cursorForLoaderId(mLoaderId, constraint);
						FilterResults results = new FilterResults();
						results.values = c;
						results.count = c.getCount();
						return results;
					}
				};
			}
			return mFilter;
		}
	}
	
	private class AddPeopleExtraContactsAdapter extends ExtraContactsLoaderAdapter {
		private ImageLoader mImageLoader = null;
		private DisplayImageOptions mDisplayImageOptions = null;
		private WeakReference<SectionedAdapter> mSectionedAdapter = null;
		private ImageLoadingListener mImageLoadingListener = null;
		
		public AddPeopleExtraContactsAdapter(Context context, SectionedAdapter sectionedAdapter) {
			super(context);
			Utils.getResourceId(context, R.attr.theme_DrawableContactsNoPhoto);
			mImageLoader = ImageLoader.getInstance();
			mDisplayImageOptions = ImageUtils.getUserInitialsImageDisplayOptions();
			mSectionedAdapter = new WeakReference<SectionedAdapter>(sectionedAdapter);
			mImageLoadingListener = ImageUtils.getUserInitialsImageLoadingListener();
		}
		
		@Override
		public View newView(Context context, ViewGroup parent) {
			View view = LayoutInflater.from(context).inflate(R.layout.add_people_row, parent, false);
			ViewHolder holder = new ViewHolder();
			holder.usernameTextView = (TextView) view.findViewById(R.id.muc_username);
			holder.userPhotoImageView = (ImageView) view.findViewById(R.id.muc_user_photo);
			holder.entryCheck = (ImageView) view.findViewById(R.id.muc_addPeopleEntryCheck);
			holder.userBGCircle = (RoundedImageView)view.findViewById(R.id.user_photo_background);
			holder.userBGCircle.mutateBackground(true);
			holder.userInitialsView = (TextView)view.findViewById(R.id.user_initials);
			holder.userInitialsView.setTypeface(FontUtils.getTypefaceRobotoCondensedLight());
			holder.userPhotoImageView.setTag(holder.userInitialsView);
			view.setTag(holder);
			holder.usernameTextView.setTypeface(FontUtils.getTypefaceJochamRegular());
			return view;
		}

		@Override
		public void bindView(View convertView, Context context, User user, int position) {
			
			ViewHolder holder = (ViewHolder) convertView.getTag();
			holder.userInitialsView.setTag(user);
			
			boolean isLeft = (position % 2 == 1);

			holder.entryCheck.setImageResource(isLeft ? R.drawable.typ_checkbox_button_pink : R.drawable.typ_checkbox_button_blue);
			int color = Color.parseColor(isLeft ? "#ff237e" : "#00ffff");
			holder.userBGCircle.setBackgroundColor(color);
			holder.userInitialsView.setTextColor(color);
			
			String name = user.getName();
			holder.usernameTextView.setText(name);

			String thumbUri = user.getPhotoURL();
			
			if (thumbUri != null && thumbUri.startsWith("content://")) {
				mImageLoader.cancelDisplayTask(holder.userPhotoImageView);
				Bitmap thumb = ExtraContactsLoader.getContactBitmapFromURI(mContext, Uri.parse(thumbUri));
				if (thumb != null) {
					holder.userPhotoImageView.setImageBitmap(thumb);
					holder.userInitialsView.setText(null);
				} else {
					holder.userPhotoImageView.setImageResource(R.drawable.black_pixel);
					holder.userInitialsView.setText(user.getInitials());
				}
			} else { 
				mImageLoader.displayImage(thumbUri, holder.userPhotoImageView, mDisplayImageOptions, mImageLoadingListener);
			}
			
			if (mSectionedAdapter != null) {
				SectionedAdapter sectionedAdapter = mSectionedAdapter.get();
				if (sectionedAdapter != null) {
					int sectionedPositionToPosition = sectionedAdapter.sectionedPositionToPosition(position, this);
					boolean state = mList.isItemChecked(sectionedPositionToPosition);
					ImageView btn = (ImageView) convertView.findViewById(R.id.muc_addPeopleEntryCheck);
					btn.setSelected(state);
					btn.setTag(Integer.valueOf(sectionedPositionToPosition));
				
				}
			}
		}
		
		public boolean isRowSelected(View row) {
			ImageView button = ((ViewHolder) row.getTag()).entryCheck;
			return button.isSelected();
		}
		
		public void changeRowLayout(boolean newState, View row) {
			ImageView button = ((ViewHolder) row.getTag()).entryCheck;
			button.setSelected(newState);
			if (newState) {
				setOKButtonEnabled(true);
			} else {
				setOKButtonEnabled(hasCheckedItems());
			}
		}
	}

	/**
	 * The single status row, which maps to story@local.
	 */
	private class AddPeopleStatusAdapter extends BaseAdapter {
		
		private Context mContext = null;
		private WeakReference<SectionedAdapter> mSectionedAdapter = null;
		
		public AddPeopleStatusAdapter(Context context, SectionedAdapter sectionedAdapter) {
			
			mContext = context;
			mSectionedAdapter = new WeakReference<SectionedAdapter>(sectionedAdapter);
			
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A view is created once and then re-bound, so its check image reflects the ListView's
			// state on every call.
			if (convertView == null) {
				convertView = newView(parent);
			}
			bindView(convertView, position);
			return convertView;
		}
		
		private void bindView(View row, int position) {
			if (mSectionedAdapter != null) {
				SectionedAdapter sectionedAdapter = mSectionedAdapter.get();
				if (sectionedAdapter != null) {
					// Converts this adapter's position to the flat position used by the ListView.
					int sectionedPositionToPosition = sectionedAdapter.sectionedPositionToPosition(position, this);
					boolean state = mList.isItemChecked(sectionedPositionToPosition);
					ImageView btn = ((ViewHolder)row.getTag()).entryCheck;
					btn.setSelected(state);
					btn.setTag(Integer.valueOf(sectionedPositionToPosition));
				
				}
			}
		}
		
		private View newView(ViewGroup parent) {
			View convertView = LayoutInflater.from(mContext).inflate(R.layout.add_people_row, parent, false);
			ViewHolder holder = new ViewHolder();
			holder.usernameTextView = (TextView) convertView.findViewById(R.id.muc_username);
			holder.userPhotoImageView = (ImageView) convertView.findViewById(R.id.muc_user_photo);
			holder.userBlockedImageView = (ImageView) convertView.findViewById(R.id.user_photo_block);
			holder.entryCheck = (ImageView) convertView.findViewById(R.id.muc_addPeopleEntryCheck);
			holder.userBGCircle = (RoundedImageView)convertView.findViewById(R.id.user_photo_background);
			holder.userInitialsView = (TextView)convertView.findViewById(R.id.user_initials);
			holder.userPhotoImageView.setTag(holder.userInitialsView);
			convertView.setTag(holder);
			holder.usernameTextView.setTypeface(FontUtils.getTypefaceJochamRegular());
			// The photo, initials and block views are hidden, a white checkbox is used, and the
			// name's margins are zeroed, so the row shows only the status label.
			holder.userPhotoImageView.setVisibility(View.GONE);
			holder.userBGCircle.setVisibility(View.GONE);
			holder.userInitialsView.setVisibility(View.GONE);
			holder.userBlockedImageView.setVisibility(View.GONE);
			holder.entryCheck.setImageResource(R.drawable.typ_checkbox_button_white);
			String name = mContext.getString(R.string.muc_add_people_publish_status);
            holder.usernameTextView.setText(name);
            
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)holder.usernameTextView.getLayoutParams();
            lp.setMargins(0, 0, 0, 0);
            holder.usernameTextView.setLayoutParams(lp);
			return convertView;
		}
		
		public boolean isRowSelected(View row) {
			ImageView button = ((ViewHolder) row.getTag()).entryCheck;
			return button.isSelected();
		}
		
		public void changeRowLayout(boolean newState, View row) {
			ImageView button = ((ViewHolder) row.getTag()).entryCheck;
			button.setSelected(newState);
			if (newState) {
				setOKButtonEnabled(true);
			} else {
				setOKButtonEnabled(hasCheckedItems());
			}
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public int getCount() {
			// Dummy accounts get no status row, so story@local cannot be collected for them.
			return RegisterManager.getInstance().getAccount().isDummy() ?  0 :1 ;
		}
	}
	
	/**
	 * A single row for the contest contact, shown only in contest mode.
	 */
	private class AddPeopleContestAdapter extends BaseAdapter {
		
		private Context mContext = null;
		private WeakReference<SectionedAdapter> mSectionedAdapter = null;
		
		public AddPeopleContestAdapter(Context context, SectionedAdapter sectionedAdapter) {
			
			mContext = context;
			mSectionedAdapter = new WeakReference<SectionedAdapter>(sectionedAdapter);
			
		}

		@Override
		public View getView(int position, View convertView,
				ViewGroup parent) {
			if (convertView == null) {
				convertView = newView(parent);
			}
			bindView(convertView, position);
			return convertView;
		}
		
		private void bindView(View row, int position) {
			if (mSectionedAdapter != null) {
				SectionedAdapter sectionedAdapter = mSectionedAdapter.get();
				if (sectionedAdapter != null) {
					int sectionedPositionToPosition = sectionedAdapter.sectionedPositionToPosition(position, this);
					boolean state = mList.isItemChecked(sectionedPositionToPosition);
					ImageView btn = ((ViewHolder)row.getTag()).entryCheck;
					btn.setSelected(state);
					btn.setTag(Integer.valueOf(sectionedPositionToPosition));
				
				}
			}
		}
		
		private View newView(ViewGroup parent) {
			View convertView = LayoutInflater.from(mContext).inflate(R.layout.add_people_row, parent, false);
			ViewHolder holder = new ViewHolder();
			holder.usernameTextView = (TextView) convertView.findViewById(R.id.muc_username);
			holder.userPhotoImageView = (ImageView) convertView.findViewById(R.id.muc_user_photo);
			holder.userBlockedImageView = (ImageView) convertView.findViewById(R.id.user_photo_block);
			holder.entryCheck = (ImageView) convertView.findViewById(R.id.muc_addPeopleEntryCheck);
			holder.userBGCircle = (RoundedImageView)convertView.findViewById(R.id.user_photo_background);
			holder.userBGCircle.mutateBackground(true);
			holder.userInitialsView = (TextView)convertView.findViewById(R.id.user_initials);
			holder.userPhotoImageView.setTag(holder.userInitialsView);
			convertView.setTag(holder);
			holder.usernameTextView.setTypeface(FontUtils.getTypefaceJochamRegular());
			// The contest row has a fixed picture, the pink checkbox and #ff237e, and the contest
			// contact's name.
			holder.userPhotoImageView.setImageResource(R.drawable.contest_ola_contact);
			holder.entryCheck.setImageResource(R.drawable.typ_checkbox_button_pink);
			
			int color = Color.parseColor("#ff237e");
	        holder.userBGCircle.setBackgroundColor(color);
	        holder.userInitialsView.setTextColor(color);
			String name = C9IMContestManager.getInstance().contestContactName;
            holder.usernameTextView.setText(name);
			return convertView;
		}
		
		public boolean isRowSelected(View row) {
			ImageView button = ((ViewHolder) row.getTag()).entryCheck;
			return button.isSelected();
		}
		
		public void changeRowLayout(boolean newState, View row) {
			ImageView button = ((ViewHolder) row.getTag()).entryCheck;
			button.setSelected(newState);
			if (newState) {
				setOKButtonEnabled(true);
			} else {
				setOKButtonEnabled(hasCheckedItems());
			}
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public int getCount() {
			// One row while contest mode is on, none otherwise.
			return C9IMContestManager.getInstance().inContestMode ?  1 : 0;
		}
	}
	
	/**
	 * Row views cached on each row's tag by every adapter above.
	 */
	private class ViewHolder {
		public TextView usernameTextView;
		public ImageView userPhotoImageView;
		public ImageView userBlockedImageView;
		public ImageView entryCheck;
		public TextView userInitialsView;
		public RoundedImageView userBGCircle;
	}

	
	/** This is just a layout class to retain UI views **/
	private class SharingViewHolder {
		public ImageView mFacebook;
		public ImageView mInstagram;
		public ImageView mTwitter;
		public ImageView mSocialBack;
		public ImageView mSocialNext;
		public ImageView mWhatsapp;
		public ImageView mMessages;
		public ImageView mMessenger;
		public ImageView mPrivateBack;
		public ImageView mPrivateNext;
		public RelativeLayout sharingLayout;
		public FrameLayout socialLayout;
		public FrameLayout privateLayout;
		public EditText mHashtagsEditText;
		public ImageView mDivider;
	}
	
	public void setupSharingHeaderView() {
		// The header must already be inflated; the sharing section's getView calls this right
		// after inflating it.
		if (mSharingHeader == null) {
			Log.e(TAG, "Trying to update the SharingHeader without a view");
			return;
		}
		SharingViewHolder holder = new SharingViewHolder();
		
		holder.mFacebook = (ImageView) mSharingHeader.findViewById(R.id.sharingcontacts_facebook);
		holder.mInstagram = (ImageView) mSharingHeader.findViewById(R.id.sharingcontacts_instagram);
		holder.mTwitter = (ImageView) mSharingHeader.findViewById(R.id.sharingcontacts_twitter);
		holder.mSocialBack = (ImageView) mSharingHeader.findViewById(R.id.sharingcontacts_arrowsocial_back);
		holder.mSocialNext = (ImageView) mSharingHeader.findViewById(R.id.sharingcontacts_arrowsocial_forward);
		holder.mWhatsapp = (ImageView) mSharingHeader.findViewById(R.id.sharingcontacts_whatsapp);
		holder.mMessages = (ImageView) mSharingHeader.findViewById(R.id.sharingcontacts_messages);
		holder.mMessenger = (ImageView)mSharingHeader.findViewById(R.id.sharingcontacts_messenger);
		holder.mPrivateBack = (ImageView)mSharingHeader.findViewById(R.id.sharingcontacts_arrowprivate_back);
		holder.mPrivateNext = (ImageView)mSharingHeader.findViewById(R.id.sharingcontacts_arrowprivate_forward);
		holder.socialLayout = (FrameLayout) mSharingHeader.findViewById(R.id.sharingcontacts_social);
		holder.privateLayout = (FrameLayout) mSharingHeader.findViewById(R.id.sharingcontacts_private);
		holder.sharingLayout = (RelativeLayout) mSharingHeader.findViewById(R.id.sharingcontacts_layout);
		holder.mHashtagsEditText = (EditText) mSharingHeader.findViewById(R.id.sharingcontacts_hashtags);
		holder.mHashtagsEditText.setHintTextColor(Utils.colorWithAlphaComponent(0xFFFFFFFF, 0.18F));
		holder.mHashtagsEditText.setTypeface(FontUtils.getTypefaceAvenirNextCondensedRegular());
		holder.mHashtagsEditText.setTextColor(0xFFFFFFFF);
		// The default hashtag text is the lowercase application name after a '#' and a space, then
		// each geo-region tag followed by a space. Because one more space is inserted before the
		// region tags, the text holds two spaces there.
		String hashTag = "#"+this.getString(R.string.application_name_lowercase).toLowerCase(Locale.getDefault()) +" ";
		String extraGeoHashTag = "";
		// Any exception while reading region tags is printed, and the text then keeps only the
		// application tag.
		try {
			List<String> hashTags = GeofencingManager.getInstance().getFirstRegionInside().getHashtags();
			StringBuilder stb = new StringBuilder();
			for (String string : hashTags) {
				stb.append(string);
				stb.append(" ");
			}
			extraGeoHashTag = stb.toString();
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		
		hashTag = hashTag+" "+extraGeoHashTag;
		
		holder.mHashtagsEditText.setText(hashTag);
		// Tapping the field opens the overlay editor.
		holder.mHashtagsEditText.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showEditTextForHashTags(true);
			}
		});
		holder.mDivider = (ImageView) mSharingHeader.findViewById(R.id.sharingcontacts_divider);
		
		// Only these buttons take part in the one-selection rule of onClickSocialButton.
		socialViews = new HashSet<View>();
		socialViews.add(holder.mFacebook);
		socialViews.add(holder.mInstagram);
		socialViews.add(holder.mTwitter);
		socialViews.add(holder.mWhatsapp);
		socialViews.add(holder.mMessages);
		socialViews.add(holder.mMessenger);
		
		holder.mPrivateBack.setOnClickListener(new View.OnClickListener() {
			
			@SuppressWarnings("deprecation")
			@Override
			public void onClick(View v) {
				// Both arrow handlers read the holder from the header's tag, which is set at the
				// end of this method.
				if (mSharingHeader.getTag() != null) {
					SharingViewHolder holder = (SharingViewHolder) mSharingHeader.getTag();
					// Slides the private panel off to the right while the social panel returns
					// from the left, both over SHARING_ANIMATION_DURATION.
					ObjectAnimator anim1 = ObjectAnimator.ofFloat(holder.privateLayout, "x", holder.privateLayout.getX(), Utils.getDisplayWidth(MucAddPeople.this));
					anim1.setDuration(SHARING_ANIMATION_DURATION);
					ObjectAnimator anim2 = ObjectAnimator.ofFloat(holder.socialLayout, "x", -Utils.getDisplayWidth(MucAddPeople.this), 0);
					anim2.setDuration(SHARING_ANIMATION_DURATION);
					
					AnimatorSet set = new AnimatorSet();
					set.playTogether(anim1, anim2);
					set.start();
					holder.privateLayout.setVisibility(View.VISIBLE);
				}
			}
		});
		
		holder.mSocialNext.setOnClickListener(new View.OnClickListener() {
			
			@SuppressWarnings("deprecation")
			@Override
			public void onClick(View v) {
				if (mSharingHeader.getTag() != null) {
					SharingViewHolder holder = (SharingViewHolder) mSharingHeader.getTag();
					// The reverse move: the social panel slides off to the left and the private
					// panel comes in from the right.
					ObjectAnimator anim1 = ObjectAnimator.ofFloat(holder.socialLayout, "x", holder.socialLayout.getX(), - Utils.getDisplayWidth(MucAddPeople.this));
					anim1.setDuration(SHARING_ANIMATION_DURATION);
					ObjectAnimator anim2 = ObjectAnimator.ofFloat(holder.privateLayout, "x", Utils.getDisplayWidth(MucAddPeople.this), 0);
					anim2.setDuration(SHARING_ANIMATION_DURATION);
					
					AnimatorSet set = new AnimatorSet();
					set.playTogether(anim1, anim2);
					set.start();
					holder.privateLayout.setVisibility(View.VISIBLE);
				}
			}
		});
		
		// Stored on the tag so getHashTagsForSharing, setupHashTags and the overlay can reach the
		// views.
		mSharingHeader.setTag(holder);
	}

	public void onClickSocialButton(View v) {
		
		boolean appIsAvailable = false;
		String appIsNotAvailable = "";
		String packageNotAvaiable = "";
		// Each case decides whether the target is available and which @sharing jid it sets. Only
		// the first two cases show the hashtag field, and only when the button is being selected;
		// the others hide it.
		switch(v.getId()) {
			case R.id.sharingcontacts_facebook:
				appIsAvailable = true;
				setupHashTags(!v.isSelected());
				if (!v.isSelected()) {
					mInChatWithShare = "facebook@sharing";
					authenticateWithFacebookIfNeeded();
				}
				break;
			case R.id.sharingcontacts_instagram:
				appIsAvailable = Utils.checkIfApplicationIsInstalled(this, Utils.INSTAGRAM);
				if(appIsAvailable) {
					mInChatWithShare = "instagram@sharing";
					setupHashTags(!v.isSelected());
				}
				else {
					appIsNotAvailable = "Instagram";
					packageNotAvaiable = Utils.INSTAGRAM;
				}
				
				break;
			case R.id.sharingcontacts_twitter:
				// This target is never available and ends in a coming-soon dialog.
				appIsNotAvailable = "Twitter";
				break;
			case R.id.sharingcontacts_whatsapp:
				mInChatWithShare = "whatsapp@sharing";
				appIsAvailable = Utils.checkIfApplicationIsInstalled(this, Utils.WHATSAPP);
				if(!appIsAvailable) {
					appIsNotAvailable = "Whatsapp";
					packageNotAvaiable = Utils.WHATSAPP;
				}
				setupHashTags(false);
				break;
			case R.id.sharingcontacts_messenger:
				appIsAvailable = Utils.checkIfApplicationIsInstalled(this, Utils.FBMESSENGER);
				if (appIsAvailable) {
					mInChatWithShare = "fbmessenger@sharing";
				} else {
					appIsNotAvailable = "Facebook Messenger";
					packageNotAvaiable = Utils.FBMESSENGER;
				}
				setupHashTags(false);
				break;
			case R.id.sharingcontacts_messages:
				mInChatWithShare = "sms@sharing";
				appIsAvailable = true;
				try {
					// When a video is being shared and this button is being selected, a warning
					// toast is shown.
					if (mVideoDuration>0 &&!v.isSelected()) {
						Toast.makeText(getApplicationContext(), R.string.muc_add_people_mms_warning, Toast.LENGTH_LONG).show();
					}
				}
				catch (Exception ex) {
					ex.printStackTrace();
				}
				setupHashTags(false);
			break;
			default:
				setupHashTags(false);
				break;
		}
		
		if (appIsAvailable) {
			// Toggles the button; deselecting clears the share jid. The OK button stays enabled
			// while anything is checked or this target is now selected.
			v.setSelected(!v.isSelected());
			if (!v.isSelected()) {
				 mInChatWithShare = null;
			}
			setOKButtonEnabled((hasCheckedItems() || mInChatWithSelf != null || v.isSelected()));
			
			// Deselects every other target, so at most one sharing button stays selected.
			for (View view : socialViews) {
				if (view != v) {
					view.setSelected(false);
				}
			}
		}
		else {
			// For an unavailable target either a coming-soon dialog or an install prompt naming
			// its package is shown.
			if(appIsNotAvailable.equalsIgnoreCase("twitter"))
				Utils.addSimpleDialog(this, appIsNotAvailable, getString(R.string.coming_soon));
			else
				Utils.showDialogForAppInstall(this, "Currently this app is not installed.", "Download "+ appIsNotAvailable +" on GooglePlay", packageNotAvaiable);
		}
	}

	public String getHashTagsForSharing() {
		String s= null;
		// Text is read only when a sharing target is set, and empty text becomes null.
		if (mSharingHeader != null && mInChatWithShare != null) {
			SharingViewHolder holder = (SharingViewHolder) mSharingHeader.getTag();
			if(holder.mHashtagsEditText != null){
				s = holder.mHashtagsEditText.getText().toString();
			}
		}
		
		if (s != null && s.isEmpty())
			s = null;
		
		return s;
	}
	
	public void setupHashTags(boolean value){
		// Shows or hides the header's hashtag field; nothing happens before the header exists.
		if(mSharingHeader != null){
			SharingViewHolder holder = (SharingViewHolder) mSharingHeader.getTag();
			holder.mHashtagsEditText.setVisibility(value? View.VISIBLE : View.GONE);
			holder.mHashtagsEditText.invalidate();
		}
	}
	
	private boolean hasKeyboardGoneUp = false;
	private ViewTreeObserver.OnGlobalLayoutListener mainViewLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        public void onGlobalLayout() {
          Rect r = new Rect();
          View contentView = findViewById(R.id.main_holder);

          contentView.getWindowVisibleDisplayFrame(r);

          int screenHeight = contentView.getRootView().getHeight();
          // Keyboard height is the root view's height minus the bottom of the visible frame. For
          // example, a root of 1920 and a frame bottom of 1100 give 820, which counts as shown.
          int keypadHeight = screenHeight - r.bottom;

          if (keypadHeight > 100) { // Keypad is shown
              hasKeyboardGoneUp = true;
          } else {
        	  // When the keyboard goes from shown to hidden the overlay editor closes and commits
        	  // its text.
        	  if (hasKeyboardGoneUp) {
        		  showEditTextForHashTags(false);
        	  	  hasKeyboardGoneUp = false;
        	  }
          }
          // Runs on every layout pass so the OK button stays pinned after resizes.
          adjustOKButtonIfNeeded();
        }
    };
    
    public void onClickToDismissHashTags(View v){
    	showEditTextForHashTags(false);
    }
    
    public void showEditTextForHashTags(boolean value) {
    	if(value) {
    		// Opening puts a fresh EditText into fake_hashtags_holder at the header field's screen
    		// location. It copies the field's hint, background, size, font and text.
    		FrameLayout layout = (FrameLayout) findViewById(R.id.fake_hashtags_holder);
    		
    		SharingViewHolder holder = (SharingViewHolder) mSharingHeader.getTag();
    		
    		int[] location = new int[2];
    		holder.mHashtagsEditText.getLocationOnScreen(location);
    		float x = location[0];
    		float y = location[1];
    		EditText et = new EditText(MucAddPeople.this);
    		layout.addView(et);
    		et.setHint(holder.mHashtagsEditText.getHint());
    		et.setHintTextColor(holder.mHashtagsEditText.getHintTextColors().getDefaultColor());
    		et.setBackgroundDrawable(holder.mHashtagsEditText.getBackground());
    		et.setTextSize(TypedValue.COMPLEX_UNIT_PX, holder.mHashtagsEditText.getTextSize());
    		et.setTypeface(holder.mHashtagsEditText.getTypeface());
    		et.setText(holder.mHashtagsEditText.getText().toString());
    		// The editor is the display width minus 30dp wide and 70dp tall.
    		FrameLayout.LayoutParams lparams = new FrameLayout.LayoutParams(Utils.getDisplayWidth(MucAddPeople.this) - (int)Utils.convertDpToPixel(30, this), (int)Utils.convertDpToPixel(70, this));
    		et.setLayoutParams(lparams);
    		et.setX(x);
    		et.setY(y);
    		int padding = (int)Utils.convertDpToPixel(8, MucAddPeople.this);
    		et.setPadding(padding, 0, padding, 0);
    		et.setSingleLine(true);
    		et.setGravity(Gravity.START);
    		
    		
    		et.setMaxLines(1);
    		InputFilter[] FilterArray = new InputFilter[1];
    		// Input is capped at 130 characters on a single line, and the IME's DONE action closes
    		// the overlay.
    		FilterArray[0] = new InputFilter.LengthFilter(130);
    		et.setFilters(FilterArray);
    		et.requestFocusFromTouch();
    		et.setImeOptions(EditorInfo.IME_ACTION_DONE);
    		et.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			    @Override
			    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			        boolean handled = false;
			        if (actionId == EditorInfo.IME_ACTION_DONE) {
			            handled = true;
			            showEditTextForHashTags(false);
			        }
			        return handled;
			    }
			});
    		
    		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
    		imm.showSoftInput(et, InputMethodManager.SHOW_IMPLICIT);
    		
    		layout.setVisibility(View.VISIBLE);
    	}
    	else {
    		FrameLayout layout = (FrameLayout) findViewById(R.id.fake_hashtags_holder);
    		
    		// Closing does nothing unless the overlay is visible. Otherwise it copies child 0's
    		// text back into the header field, hides the keyboard and removes the temporary
    		// editor.
    		if(layout.getVisibility() ==  View.VISIBLE){
    			SharingViewHolder holder = (SharingViewHolder) mSharingHeader.getTag();
    			EditText et = (EditText) layout.getChildAt(0);
    			holder.mHashtagsEditText.setText(et.getText().toString());
    			
    			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
    			imm.hideSoftInputFromWindow(et.getWindowToken(), 0);
    			layout.setVisibility(View.GONE);
    			layout.removeAllViews();
    		}
    	}
	}

}
