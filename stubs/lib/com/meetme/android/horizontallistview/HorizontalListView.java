package com.meetme.android.horizontallistview;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.Scroller;

/**
 * Stand-in for MeetMe's HorizontalListView: an AdapterView that lays its adapter's views side by
 * side, scrolls them by drag, fling or {@link #scrollTo(int)}, keeps only the visible ones as
 * children (recycling the rest per view type) and reports taps as item clicks.
 */
public class HorizontalListView extends AdapterView<ListAdapter> {

    private ListAdapter mAdapter;
    private final List<LinkedList<View>> mRecycled = new ArrayList<LinkedList<View>>();
    /** Known widths of the items, measured as they were laid out; -1 where not yet known. */
    private final List<Integer> mWidths = new ArrayList<Integer>();
    private int mNextX;
    private int mFirstVisible;
    private final Scroller mFlinger;
    private final GestureDetector mGestures;

    private final DataSetObserver mObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            mWidths.clear();
            requestLayout();
        }

        @Override
        public void onInvalidated() {
            mWidths.clear();
            requestLayout();
        }
    };

    public HorizontalListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mFlinger = new Scroller(context);
        mGestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                mFlinger.forceFinished(true);
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                scrollTo(mNextX + (int) dx);
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy) {
                mFlinger.fling(mNextX, 0, (int) -vx, 0, 0, Integer.MAX_VALUE, 0, 0);
                requestLayout();
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                Rect hit = new Rect();
                for (int i = 0; i < getChildCount(); i++) {
                    View child = getChildAt(i);
                    child.getHitRect(hit);
                    if (hit.contains((int) e.getX(), (int) e.getY())) {
                        int position = mFirstVisible + i;
                        performItemClick(child, position, mAdapter.getItemId(position));
                        return true;
                    }
                }
                return false;
            }
        });
    }

    @Override
    public ListAdapter getAdapter() {
        return mAdapter;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        if (mAdapter != null) {
            mAdapter.unregisterDataSetObserver(mObserver);
        }
        mAdapter = adapter;
        if (adapter != null) {
            adapter.registerDataSetObserver(mObserver);
        }
        mRecycled.clear();
        mWidths.clear();
        mNextX = 0;
        removeAllViewsInLayout();
        requestLayout();
    }

    /** Scrolls so that the content at x (in pixels from the first item's left edge) is at the left. */
    public void scrollTo(int x) {
        // Jumps straight to x without animating, while the library's scrollTo animates there with
        // its scroller.
        mFlinger.forceFinished(true);
        mNextX = Math.max(0, x);
        requestLayout();
    }

    @Override
    public View getSelectedView() {
        int index = getSelectedItemPosition() - mFirstVisible;
        return index >= 0 && index < getChildCount() ? getChildAt(index) : null;
    }

    @Override
    public void setSelection(int position) {
        int x = 0;
        for (int i = 0; i < position && i < mWidths.size(); i++) {
            x += Math.max(0, mWidths.get(i));
        }
        scrollTo(x);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return mGestures.onTouchEvent(ev) && ev.getAction() == MotionEvent.ACTION_MOVE;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return mGestures.onTouchEvent(event);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        for (int i = 0; i < getChildCount(); i++) {
            recycle(mFirstVisible + i, getChildAt(i));
        }
        removeAllViewsInLayout();
        if (mAdapter == null) {
            return;
        }
        if (mFlinger.computeScrollOffset()) {
            mNextX = mFlinger.getCurrX();
        }
        int count = mAdapter.getCount();
        int height = bottom - top;
        int width = right - left;
        // Items are measured from the first one up to the right edge of the view, so the widest
        // offset (the end of the list) is known before clamping the scroll position to it.
        int x = 0;
        int position = 0;
        int firstVisible = -1;
        int firstLeft = 0;
        while (position < count && (firstVisible < 0 || x < mNextX + width)) {
            int w = widthOf(position, height);
            if (firstVisible < 0 && x + w > mNextX) {
                firstVisible = position;
                firstLeft = x;
            }
            x += w;
            position++;
        }
        int max = position == count ? Math.max(0, x - width) : Integer.MAX_VALUE;
        if (mNextX > max) {
            mNextX = max;
            mFlinger.forceFinished(true);
            firstVisible = -1;
            x = 0;
            for (position = 0; position < count; position++) {
                int w = widthOf(position, height);
                if (x + w > mNextX) {
                    firstVisible = position;
                    firstLeft = x;
                    break;
                }
                x += w;
            }
        }
        mFirstVisible = Math.max(0, firstVisible);
        if (firstVisible < 0) {
            return;
        }
        int childLeft = firstLeft - mNextX;
        // Items sit edge to edge, since this stub draws no divider between them, unlike the
        // library's view, which offers one.
        for (position = firstVisible; position < count && childLeft < width; position++) {
            View child = obtain(position);
            addViewInLayout(child, -1, child.getLayoutParams() != null ? child.getLayoutParams()
                    : generateDefaultLayoutParams(), true);
            measure(child, height);
            child.layout(childLeft, 0, childLeft + child.getMeasuredWidth(), child.getMeasuredHeight());
            childLeft += child.getMeasuredWidth();
        }
        if (!mFlinger.isFinished()) {
            post(new Runnable() {
                public void run() {
                    requestLayout();
                }
            });
        }
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
    }

    private int widthOf(int position, int height) {
        while (mWidths.size() <= position) {
            mWidths.add(-1);
        }
        if (mWidths.get(position) < 0) {
            View child = obtain(position);
            measure(child, height);
            mWidths.set(position, child.getMeasuredWidth());
            recycle(position, child);
        }
        return mWidths.get(position);
    }

    private View obtain(int position) {
        int type = mAdapter.getItemViewType(position);
        View convert = type >= 0 && type < mRecycled.size() ? mRecycled.get(type).poll() : null;
        return mAdapter.getView(position, convert, this);
    }

    private void recycle(int position, View child) {
        int type = mAdapter == null || position >= mAdapter.getCount() ? -1 : mAdapter.getItemViewType(position);
        if (type < 0) {
            return;
        }
        while (mRecycled.size() <= type) {
            mRecycled.add(new LinkedList<View>());
        }
        mRecycled.get(type).add(child);
    }

    private void measure(View child, int height) {
        LayoutParams lp = child.getLayoutParams();
        int widthSpec = lp != null && lp.width > 0 ? MeasureSpec.makeMeasureSpec(lp.width, MeasureSpec.EXACTLY)
                : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        int heightSpec = lp != null && lp.height > 0 ? MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY)
                : MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        child.measure(widthSpec, heightSpec);
    }
}
