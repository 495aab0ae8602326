package to.typing.ui.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.widget.Scroller;
import android.widget.SpinnerAdapter;

import java.util.ArrayList;

import to.typing.util.EndScrollInterface;

/**
 * Horizontal gallery: the selected item sits in the middle, the others beside it in slots as wide
 * as an item. It is dragged, flung and tapped; whenever it comes to rest it settles on a slot
 * and tells the last-position listener. Child views are recycled.
 */
public class EcoGallery extends EcoGalleryAdapterView<SpinnerAdapter> {

	private static final int ANIMATION_DURATION = 400;
	private static final int FRAME_DELAY = 16;

	private SpinnerAdapter mAdapter = null;
	private final ArrayList<View> mRecycled = new ArrayList<View>();
	private final GestureDetector mGestureDetector;
	private final FlingRunnable mFlingRunnable = new FlingRunnable();

	private int mSpacing = 0;
	/** Width of one slot: an item plus the spacing. */
	private int mSlotWidth = 0;
	/** How far the strip of slots is scrolled: the middle shows position mScrollX / mSlotWidth. */
	private float mScrollX = 0;
	private boolean mMoving = false;
	private boolean mCallbackDuringFling = true;
	private EndScrollInterface mLastPositionListener = null;

	private float mCurrentVelocity = 0;
	private long mLastMoveTime = 0;

	public EcoGallery(Context context) {
		this(context, null);
	}

	public EcoGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, new int[] { android.R.attr.spacing });
		mSpacing = a.getDimensionPixelOffset(0, 0);
		a.recycle();
		mGestureDetector = new GestureDetector(context, new GalleryGestureListener());
	}

	@Override
	public SpinnerAdapter getAdapter() {
		return mAdapter;
	}

	@Override
	public void setAdapter(SpinnerAdapter adapter) {
		mFlingRunnable.stop(false);
		mAdapter = adapter;
		mRecycled.clear();
		removeAllViewsInLayout();
		mSelectedPosition = getCount() > 0 ? 0 : INVALID_POSITION;
		mScrollX = 0;
		requestLayout();
	}

	/**
	 * Whether the selection listener hears the items passing the middle during a fling, or only
	 * where the gallery stops.
	 */
	public void setCallbackDuringFling(boolean shouldCallback) {
		mCallbackDuringFling = shouldCallback;
	}

	/**
	 * Told each time the gallery comes to rest on a slot.
	 */
	public void setLastPositionListener(EndScrollInterface listener) {
		mLastPositionListener = listener;
	}

	/**
	 * Speed of the current movement in pixels per second; 0 at rest.
	 */
	public float getCurrentVelocity() {
		return mCurrentVelocity;
	}

	public FlingRunnable getFlingRunnable() {
		return mFlingRunnable;
	}

	public void setSelection(int position) {
		setSelection(position, false);
	}

	public void setSelection(int position, boolean animate) {
		if (position < 0 || position >= getCount())
			return;
		if (animate && mSlotWidth > 0) {
			mFlingRunnable.startUsingDistance(Math.round(mScrollX - position * mSlotWidth));
			return;
		}
		boolean wasRunning = mFlingRunnable.mRunning;
		mFlingRunnable.stop(false);
		mSelectedPosition = position;
		mScrollX = position * mSlotWidth;
		if (mSlotWidth > 0)
			layoutItems();
		requestLayout();
		if (wasRunning)
			onFinishedMovement();
	}

	private int maxScroll() {
		return Math.max(0, (getCount() - 1) * mSlotWidth);
	}

	private View obtainView(int position) {
		View convertView = mRecycled.isEmpty() ? null : mRecycled.remove(mRecycled.size() - 1);
		return mAdapter.getView(position, convertView, this);
	}

	private void measureItem(View child, int heightMeasureSpec) {
		LayoutParams lp = child.getLayoutParams();
		if (lp == null)
			lp = generateDefaultLayoutParams();
		int widthSpec = lp.width >= 0 ? MeasureSpec.makeMeasureSpec(lp.width, MeasureSpec.EXACTLY)
				: MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		int heightSpec = getChildMeasureSpec(heightMeasureSpec, getPaddingTop() + getPaddingBottom(), lp.height);
		child.measure(widthSpec, heightSpec);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int childHeight = 0;
		int slotWidth = 0;
		if (getCount() > 0) {
			View child = obtainView(Math.max(mSelectedPosition, 0));
			measureItem(child, heightMeasureSpec);
			slotWidth = child.getMeasuredWidth() + mSpacing;
			childHeight = child.getMeasuredHeight();
			mRecycled.add(child);
		}
		if (slotWidth != mSlotWidth && !mMoving)
			mScrollX = Math.max(mSelectedPosition, 0) * slotWidth;
		mSlotWidth = slotWidth;
		setMeasuredDimension(
				resolveSize(slotWidth + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
				resolveSize(childHeight + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		layoutItems();
	}

	/**
	 * Lays out the items visible at the current scroll, the nearest one to the middle selected.
	 */
	private void layoutItems() {
		for (int i = 0; i < getChildCount(); i++)
			mRecycled.add(getChildAt(i));
		removeAllViewsInLayout();

		int count = getCount();
		if (count == 0 || mSlotWidth == 0) {
			mSelectedPosition = INVALID_POSITION;
			checkSelectionChanged();
			return;
		}
		mScrollX = Math.max(0, Math.min(mScrollX, maxScroll()));
		mSelectedPosition = Math.round(mScrollX / mSlotWidth);

		int width = getWidth();
		float middle = getPaddingLeft() + (width - getPaddingLeft() - getPaddingRight()) / 2f;
		// Slot p is centred at middle + p * slot - scroll; the visible ones touch [0, width].
		int first = Math.max(0, (int) Math.floor((mScrollX - middle) / mSlotWidth));
		int last = Math.min(count - 1, (int) Math.ceil((mScrollX + width - middle) / mSlotWidth));
		int heightSpec = MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.EXACTLY);
		int innerHeight = getHeight() - getPaddingTop() - getPaddingBottom();
		mFirstPosition = first;
		for (int p = first; p <= last; p++) {
			View child = obtainView(p);
			LayoutParams lp = child.getLayoutParams();
			addViewInLayout(child, -1, lp != null ? lp : generateDefaultLayoutParams(), true);
			measureItem(child, heightSpec);
			int w = child.getMeasuredWidth();
			int h = child.getMeasuredHeight();
			int left = Math.round(middle + p * mSlotWidth - mScrollX - w / 2f);
			int top = getPaddingTop() + (innerHeight - h) / 2;
			child.layout(left, top, left + w, top + h);
			child.setSelected(p == mSelectedPosition);
		}
		if (!mMoving || mCallbackDuringFling)
			checkSelectionChanged();
		invalidate();
	}

	/**
	 * Moves the items by deltaX pixels: positive to the right, towards the first item.
	 */
	private void trackMotionScroll(float deltaX) {
		long now = AnimationUtils.currentAnimationTimeMillis();
		mCurrentVelocity = Math.abs(deltaX) * 1000f / Math.max(1, now - mLastMoveTime);
		mLastMoveTime = now;
		mMoving = true;
		mScrollX -= deltaX;
		layoutItems();
	}

	/**
	 * Brings the nearest slot to the middle, then ends the movement there.
	 */
	private void scrollIntoSlots() {
		int distance = Math.round(mScrollX - Math.max(mSelectedPosition, 0) * mSlotWidth);
		if (distance != 0 && mSlotWidth > 0)
			mFlingRunnable.startUsingDistance(distance);
		else
			onFinishedMovement();
	}

	private void onFinishedMovement() {
		mMoving = false;
		mCurrentVelocity = 0;
		checkSelectionChanged();
		if (mLastPositionListener != null)
			mLastPositionListener.handleLastPositionScroll();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean handled = mGestureDetector.onTouchEvent(event);
		int action = event.getActionMasked();
		if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)
				&& !mFlingRunnable.mRunning && mMoving)
			scrollIntoSlots();
		return handled;
	}

	private class GalleryGestureListener extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onDown(MotionEvent e) {
			mFlingRunnable.stop(false);
			mLastMoveTime = AnimationUtils.currentAnimationTimeMillis();
			return true;
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			if (getParent() != null)
				getParent().requestDisallowInterceptTouchEvent(true);
			trackMotionScroll(-distanceX);
			return true;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			mFlingRunnable.startUsingVelocity((int) -velocityX);
			return true;
		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			if (mSlotWidth == 0)
				return false;
			float middle = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2f;
			int position = Math.round((e.getX() - middle + mScrollX) / mSlotWidth);
			if (position >= 0 && position < getCount())
				setSelection(position, true);
			return true;
		}
	}

	/**
	 * Animates the gallery, one frame at a time, for a fling or over a given distance.
	 */
	public class FlingRunnable implements Runnable {
		private final Scroller mScroller = new Scroller(getContext(), new DecelerateInterpolator());
		boolean mRunning = false;

		private void begin() {
			removeCallbacks(this);
			mRunning = true;
			mMoving = true;
			mLastMoveTime = AnimationUtils.currentAnimationTimeMillis();
			postDelayed(this, FRAME_DELAY);
		}

		/**
		 * Flings with the given speed in pixels per second: positive towards the last item.
		 */
		public void startUsingVelocity(int initialVelocity) {
			if (initialVelocity == 0 || mSlotWidth == 0)
				return;
			mScroller.fling(Math.round(mScrollX), 0, initialVelocity, 0, 0, maxScroll(), 0, 0);
			begin();
		}

		/**
		 * Moves the items by distance pixels: positive to the right, towards the first item.
		 */
		public void startUsingDistance(int distance) {
			if (distance == 0)
				return;
			mScroller.startScroll(Math.round(mScrollX), 0, -distance, 0, ANIMATION_DURATION);
			begin();
		}

		/**
		 * Stops the animation where it is; with scrollIntoSlots the gallery then settles.
		 */
		public void stop(boolean scrollIntoSlots) {
			removeCallbacks(this);
			mScroller.forceFinished(true);
			end(scrollIntoSlots);
		}

		private void end(boolean scrollIntoSlots) {
			boolean wasRunning = mRunning;
			mRunning = false;
			if (wasRunning && scrollIntoSlots)
				scrollIntoSlots();
		}

		@Override
		public void run() {
			boolean more = mScroller.computeScrollOffset();
			trackMotionScroll(mScrollX - mScroller.getCurrX());
			if (more && !mScroller.isFinished())
				postDelayed(this, FRAME_DELAY);
			else
				end(true);
		}
	}
}
