/*
 * Hosts the pings list and a two-part top bar whose left and right halves record which
 * conversation side is selected. The choice is saved under "conversation_tab_prefs" and can be
 * reapplied on resume. onCreate and onResume publish the fragment through a static instance and
 * take MainActivity as the badge listener. onCreateView connects the pings fragment's badge
 * callback, sets up swipe detection and adds the bar built by getCustomView. A left or right swipe
 * becomes a click on the matching half, so taps and swipes share one styling path. On resume, tab
 * extras held by MainActivity can force the left side.
 */
package to.typing.ui.conversation;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.readystatesoftware.viewbadger.BadgeView;

import org.json.JSONObject;

import to.typing.Log;
import to.typing.R;
import to.typing.ui.MainActivity;
import to.typing.ui.ping.PingsFragment;
import to.typing.ui.widgets.C9IMFragmentActivity;
import to.typing.util.BadgeCountInterface;
import to.typing.util.TypingGestureDetector;
import to.typing.util.Utils;

public class ConversationFragment extends Fragment implements TypingGestureDetector.TypingGestureDetectorInterface {

	private static final String		TAG					= ConversationFragment.class.getSimpleName();
	/**
	 * Set in onCreate and onResume. onDestroy clears it only while it still points at this
	 * fragment, so an older instance being destroyed cannot clear a newer one.
	 */
	private static ConversationFragment		myInstance = null;

	private View			mView;
	/**
	 * true means the left (pings) side is selected. The value is persisted under
	 * conversation_is_ping_selected.
	 */
	private boolean			mIsPingSelected = true;
	private C9IMFragmentActivity	mActivity = null;
	private Fragment 		mPingsFragment = null;
	private RelativeLayout	mPingsHolder = null;
	/**
	 * The last unread counts, kept so that getCustomView can restore the badges when the bar is
	 * rebuilt.
	 */
	private int 			mPingsUnread = 0;
	private int 			mNotesUnread = 0;
	private View		mCustomView = null;
	private LinearLayout		mMainHolder; 
	private RelativeLayout		mLeftHolder; 
	private TextView 		mLeftText;
	private RelativeLayout		mRightHolder;
	private TextView 		mRightText;
	private BadgeView		mBadgeLeft;
	private BadgeView		mBadgeRight;
	private BadgeCountInterface mBadgeListener;
	private GestureDetector		mGestureDetector;
	private View.OnTouchListener		mGestureListener;
	protected float			mPositionX;
	protected View			mPressedView;

	/**
	 * Given to PingsFragment in onCreateView. Each count it reports goes through setBadgeLeftValue
	 * and on to MainActivity.
	 */
	private BadgeCountInterface mLeftBadgeListener = new BadgeCountInterface() {

		@Override
		public void updateBadge(int badgeCount) {
			setBadgeLeftValue(badgeCount);
		}
	};

	private BadgeCountInterface mRightBadgeListener = new BadgeCountInterface() {

		@Override
		public void updateBadge(int badgeCount) {
			setBadgeRightValue(badgeCount);
		}
	};

	public static ConversationFragment getInstance() {
		return myInstance;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		myInstance = this;
		mActivity = (C9IMFragmentActivity) getActivity();
		// This cast requires the host activity to be MainActivity; any other host throws
		// ClassCastException here.
		mBadgeListener = (MainActivity) mActivity;
		this.setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		mActivity = (C9IMFragmentActivity) getActivity();
		mView = inflater.inflate(R.layout.conversation_fragment, container, false);
		// The cast below requires a PingsFragment with this id in the activity's fragment manager.
		mPingsFragment = (Fragment) mActivity.getSupportFragmentManager().findFragmentById(R.id.pings_fragment);
		((PingsFragment)mPingsFragment).setPingsBadgeListener(mLeftBadgeListener);
		mPingsHolder = (RelativeLayout) mView.findViewById(R.id.pings_holder);
		
		TypingGestureDetector gestDetector = new TypingGestureDetector(this);
		// TypingGestureDetector calls back leftMovement or rightMovement when a fling passes these
		// thresholds.
		gestDetector.setSwypeParams(30, 100, 125, 100);
		mGestureDetector = new GestureDetector(mActivity, gestDetector);
		// This listener must exist before getCustomView runs, because getCustomView attaches it to
		// the bar views. Returning false lets taps still reach the views' click listeners.
		mGestureListener = new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				mGestureDetector.onTouchEvent(event);
				return false;
			}
		};
		((ViewGroup) mView.findViewById(R.id.conversation_bar_holder)).addView(getCustomView());
		
		return mView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onDestroy() {
		if (myInstance == this) {
			myInstance = null;
		}
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();

		myInstance = this;

		mActivity = (C9IMFragmentActivity) getActivity();
		mBadgeListener = (MainActivity) mActivity;

		// Runs after mActivity is refreshed, because any tab switch it triggers uses mActivity for
		// preferences and menu invalidation.
		checkActionParams();
	}

	@SuppressLint("NewApi")
	public void showCurrentFragment(boolean isPingSelected) {

		mIsPingSelected = isPingSelected;

		// Persisted first, so getConversationTabOnPreferences returns this choice on the next
		// resume or bar rebuild.
		Utils.saveConversationTabOnPreferences(mActivity, "conversation_tab_prefs", "conversation_is_ping_selected", isPingSelected);
		// invalidateOptionsMenu is available from API 11. Older devices use the support activity's
		// equivalent, which is why the NewApi lint warning is suppressed.
		if (Build.VERSION.SDK_INT >= 11) {
			mActivity.invalidateOptionsMenu();
		} else {
			mActivity.supportInvalidateOptionsMenu();
		}
		
		// The pings holder is made visible whichever side is chosen.
		mPingsHolder.setVisibility(View.VISIBLE);
		
	};

	@SuppressLint("NewApi")
	public View getCustomView() {

		LayoutInflater layoutinflater = (LayoutInflater) mActivity.getSystemService("layout_inflater");  
		// Inflated with no parent; onCreateView adds the returned view to the bar holder.
		mCustomView = layoutinflater.inflate(R.layout.conversation_top_bar, null);
		
		mMainHolder = (LinearLayout) mCustomView.findViewById(R.id.main_holder_bar);
		GradientDrawable shape = new GradientDrawable();
		shape.setCornerRadius(8);
		shape.setColor(Color.parseColor("#66FFFFFF"));

		// setBackground needs API 16. Earlier versions use setBackgroundDrawable with the same
		// shape.
		if (Build.VERSION.SDK_INT >= 16) {
			mMainHolder.setBackground(shape);
		} else {
			mMainHolder.setBackgroundDrawable(shape);
		}
		// Setting a click listener marks the holder clickable, even though the click itself does
		// nothing.
		mMainHolder.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
		mMainHolder.setOnTouchListener(mGestureListener);
		mLeftHolder = (RelativeLayout) mCustomView.findViewById(R.id.left_holder);
		mLeftText = (TextView) mCustomView.findViewById(R.id.left_text);
		mRightHolder = (RelativeLayout) mCustomView.findViewById(R.id.right_holder);
		mRightText = (TextView) mCustomView.findViewById(R.id.right_text);
		
		mLeftHolder.setOnTouchListener(mGestureListener);
		mLeftHolder.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Goes through the static instance rather than this, so nothing happens once the
				// fragment is destroyed and the instance is cleared.
				ConversationFragment convFrag =	ConversationFragment.getInstance();
				if (convFrag != null) {					
					convFrag.showCurrentFragment(true);
					// The selected half gets a white rounded background and the theme's title
					// colour. The other half gets a transparent background and white text. The
					// right listener mirrors this.
					int colorBtnTitle = Utils.getColorFromTheme(mActivity, R.attr.theme_ColorSelectedConversationTitle);

					GradientDrawable shape = new GradientDrawable();
					shape.setCornerRadius(8);
					shape.setColor(Color.WHITE);

					if (Build.VERSION.SDK_INT >= 16) {
						mLeftHolder.setBackground(shape);
					} else {
						mLeftHolder.setBackgroundDrawable(shape);
					}
					mLeftText.setTextColor(colorBtnTitle);
					mRightHolder.setBackgroundColor(Color.TRANSPARENT);
					mRightText.setTextColor(Color.WHITE);
				}
			}
		});
		mRightHolder.setOnTouchListener(mGestureListener);
		mRightHolder.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {				
				ConversationFragment convFrag =	ConversationFragment.getInstance();
				if (convFrag != null) {					
					convFrag.showCurrentFragment(false);
					int colorBtnTitle = Utils.getColorFromTheme(mActivity, R.attr.theme_ColorSelectedConversationTitle);
					mLeftHolder.setBackgroundColor(Color.TRANSPARENT);
					mLeftText.setTextColor(Color.WHITE);
					GradientDrawable shape = new GradientDrawable();
					shape.setCornerRadius(8);
					shape.setColor(Color.WHITE);

					if (Build.VERSION.SDK_INT >= 16) {
						mRightHolder.setBackground(shape);
					} else {
						mRightHolder.setBackgroundDrawable(shape);
					}
					mRightText.setTextColor(colorBtnTitle);
				}
			}
		});
		// The initial styling follows the saved preference, which defaults to the left side.
		// Nothing is saved and the menu is not invalidated here.
		mIsPingSelected = getConversationTabOnPreferences();
		int colorBtnTitle = Utils.getColorFromTheme(mActivity, R.attr.theme_ColorSelectedConversationTitle);

		GradientDrawable shapeWhite = new GradientDrawable();
		shapeWhite.setCornerRadius(8);
		shapeWhite.setColor(Color.WHITE);
		
		if (mIsPingSelected) {
			if (Build.VERSION.SDK_INT >= 16) {
				mLeftHolder.setBackground(shapeWhite);
			} else {
				mLeftHolder.setBackgroundDrawable(shapeWhite);
			}
			mLeftText.setTextColor(colorBtnTitle);
			mRightHolder.setBackgroundColor(Color.TRANSPARENT);
			mRightText.setTextColor(Color.WHITE);
		} else {
			mLeftHolder.setBackgroundColor(Color.TRANSPARENT);
			mLeftText.setTextColor(Color.WHITE);
			if (Build.VERSION.SDK_INT >= 16) {
				mRightHolder.setBackground(shapeWhite);
			} else {
				mRightHolder.setBackgroundDrawable(shapeWhite);
			}
			mRightText.setTextColor(colorBtnTitle);
		}
		
		// The badges are created after their holders exist and immediately take the last known
		// counts. Doing so also notifies mBadgeListener.
		mBadgeLeft = new BadgeView(mActivity, mLeftHolder);
		mBadgeLeft.setBadgePosition(BadgeView.POSITION_TOP_RIGHT);
		mBadgeLeft.setTextSize(10);
		mBadgeLeft.setBadgeMargin(0, 0);
		mBadgeLeft.setGravity(Gravity.CENTER);
		mBadgeLeft.setBackgroundResource(R.drawable.typ_notification_ball);
		setBadgeLeftValue(mPingsUnread);
		
		mBadgeRight = new BadgeView(mActivity, mRightHolder);
		mBadgeRight.setBadgePosition(BadgeView.POSITION_TOP_RIGHT);
		mBadgeRight.setTextSize(10);
		mBadgeRight.setBadgeMargin(0, 0);
		mBadgeRight.setGravity(Gravity.CENTER);
		mBadgeRight.setBackgroundResource(R.drawable.typ_notification_ball);
		setBadgeRightValue(mNotesUnread);
		
		return mCustomView;
	}
	
	/**
	 * Stores the count and forwards it to mBadgeListener. onCreate sets that listener before the
	 * bar is built.
	 */
	public void setBadgeLeftValue(int value){
		mPingsUnread = value;
		mBadgeListener.updateBadge(mPingsUnread);
	}
	
	public void setBadgeRightValue(int value){
		mNotesUnread = value;
		mBadgeListener.updateBadge(mPingsUnread);
	}

	/**
	 * Mode 0 is MODE_PRIVATE. Returns true when there is no activity or no saved value.
	 */
	private boolean getConversationTabOnPreferences() {
		boolean isDefaultPingSelected = true;
		if (mActivity != null) {
			return mActivity.getSharedPreferences("conversation_tab_prefs", 0).getBoolean("conversation_is_ping_selected", isDefaultPingSelected);
		}
		return isDefaultPingSelected;
	}

	@Override
	public void leftMovement() {
		// A left swipe clicks the left holder, running the same selection and styling as a tap.
		mLeftHolder.performClick();
	}

	@Override
	public void rightMovement() {
		mRightHolder.performClick();
	}

	/**
	 * Downward swipes and pinches are ignored.
	 */
	@Override
	public void downMovement() {
	}

	@Override
	public void pinched() {
	}
	
	/**
	 * Reads the extras MainActivity holds for this tab as a JSON string. With no extras, the saved
	 * side is reapplied. With an action other than showChat, the left side is saved and shown.
	 * Whenever an action is present, the extras are then cleared, so they take effect once. If
	 * parsing fails, or the JSON has no action, action stays null and the extras are neither
	 * applied nor cleared.
	 */
	private void checkActionParams() {

		MainActivity activity = MainActivity.getInstance();

		if ( activity != null ) {

			Object extra = activity.getExtraValuesForTab(2);
			String action = null;
			
			if ( extra != null ) {
			
				JSONObject json;
				try {
					// A non-String extra fails this cast and is handled the same way as a parse
					// error.
					String jsonString = (String) extra;
					json = new JSONObject(jsonString);
					action = json.getString("action");
					if(json.has("fromChatsList"))
						json.getBoolean("fromChatsList");
					if(json.has("talkingJid"))
						json.getString("talkingJid");
				} catch (Exception e) {
					Log.e(TAG, "Exception while extracting extra values from json object", e);
				}
				
				if ( action != null ) {
					boolean showChat = action.equals("showChat");
					if ( ! showChat ) {
						Utils.saveConversationTabOnPreferences(mActivity, "conversation_tab_prefs", "conversation_is_ping_selected", true);
						switchTabAccordingToPreferences();
					}
					((MainActivity) mActivity).cleanGoToTabExtras();
				}
			} else {
				switchTabAccordingToPreferences();
			}
		}
	}
	
	/**
	 * Reloads the saved side and applies it through showCurrentFragment, which saves it again and
	 * refreshes the menu. The bar's button styling is not changed here.
	 */
	public void switchTabAccordingToPreferences() {
		mIsPingSelected = getConversationTabOnPreferences();
		showCurrentFragment(mIsPingSelected);
	}
}
