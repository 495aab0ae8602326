package to.typing.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;

/**
 * Base of EcoGallery: a ViewGroup showing an adapter's items with one of them selected, which
 * reports each change of the selection to its OnItemSelectedListener.
 */
public abstract class EcoGalleryAdapterView<T extends Adapter> extends ViewGroup {

	public static final int INVALID_POSITION = -1;

	public interface OnItemSelectedListener {
		void onItemSelected(EcoGalleryAdapterView<?> parent, View view, int position, long id);

		void onNothingSelected(EcoGalleryAdapterView<?> parent);
	}

	/** Adapter position of the selected item, or INVALID_POSITION. */
	int mSelectedPosition = INVALID_POSITION;
	/** Adapter position of the first child view. */
	int mFirstPosition = 0;
	/** The selection last reported to the listener. */
	private int mReportedPosition = INVALID_POSITION;
	private OnItemSelectedListener mOnItemSelectedListener = null;

	public EcoGalleryAdapterView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public abstract T getAdapter();

	public abstract void setAdapter(T adapter);

	public void setOnItemSelectedListener(OnItemSelectedListener listener) {
		mOnItemSelectedListener = listener;
	}

	public int getSelectedItemPosition() {
		return mSelectedPosition;
	}

	public View getSelectedView() {
		return getChildAt(mSelectedPosition - mFirstPosition);
	}

	public int getCount() {
		T adapter = getAdapter();
		return adapter == null ? 0 : adapter.getCount();
	}

	/**
	 * Tells the listener about the selection if it changed since the last report.
	 */
	void checkSelectionChanged() {
		if (mSelectedPosition == mReportedPosition)
			return;
		mReportedPosition = mSelectedPosition;
		if (mOnItemSelectedListener == null)
			return;
		if (mSelectedPosition >= 0)
			mOnItemSelectedListener.onItemSelected(this, getSelectedView(), mSelectedPosition,
					getAdapter().getItemId(mSelectedPosition));
		else
			mOnItemSelectedListener.onNothingSelected(this);
	}
}
