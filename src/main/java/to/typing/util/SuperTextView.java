package to.typing.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import java.util.HashMap;
import java.util.Map;

import to.typing.ui.widgets.PreIMEEditText;
import to.typing.ui.widgets.SuperTextViewParentInterface;

/**
 * Caption box laid over a photo or video. A tap on the media opens it for typing above the
 * keyboard; the box is dragged with one finger and scaled and rotated with two. Its place, scale
 * and rotation are exported with getPropertiesOfEditText, its picture with getAsImage and mMatrix.
 */
public class SuperTextView extends RelativeLayout {

	public static final String TEXT_CENTER_X = "TEXT_CENTER_X";
	public static final String TEXT_CENTER_Y = "TEXT_CENTER_Y";
	public static final String TEXT_SCALE = "TEXT_SCALE";
	public static final String TEXT_ROTATION = "TEXT_ROTATION";

	/** The box drawn as a picture (getAsImage) and where mMatrix puts it in this view. */
	public Bitmap mBitmap = null;
	public Matrix mMatrix = new Matrix();

	private final FrameLayout mEditTextLayout;
	private final PreIMEEditText mEditText;
	private final int mTouchSlop;
	private SuperTextViewParentInterface mListener = null;
	private Activity mActivity = null;
	private int mKeyboardHeight = 0;

	/** Centre of the box in this view; below zero: the middle of the view. */
	private float mCenterX = -1, mCenterY = -1;
	private float mScale = 1f, mRotation = 0f;
	private boolean mEditing = false;
	/** How far the host moved this view up to keep the box above the keyboard. */
	private int mMovedY = 0;

	private boolean mTracking = false, mDragged = false;
	private float mLastX, mLastY, mDownX, mDownY, mLastSpan, mLastAngle;

	public SuperTextView(Context context) {
		this(context, null);
	}

	public SuperTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();

		mEditText = new PreIMEEditText(context);
		mEditText.setGravity(Gravity.CENTER);
		mEditText.setBackgroundColor(Color.TRANSPARENT);
		mEditText.setFocusable(false);
		mEditText.setOnPreImeListener(new PreIMEEditText.OnPreImeListener() {
			@Override
			public void onKeyPreIme(int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP)
					dismissSuperTextView(false);
			}
		});
		mEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				if (mListener != null && mEditing) {
					mListener.textChanged(s.toString());
					mListener.sendComposing();
				}
			}
		});

		mEditTextLayout = new FrameLayout(context);
		mEditTextLayout.addView(mEditText, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT));
		mEditTextLayout.setVisibility(View.GONE);
		// The box keeps its centre as its size follows the text.
		mEditTextLayout.addOnLayoutChangeListener(new OnLayoutChangeListener() {
			@Override
			public void onLayoutChange(View v, int l, int t, int r, int b, int ol, int ot, int or, int ob) {
				applyTransform();
			}
		});
		addView(mEditTextLayout, new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT));
	}

	public void setFragmentListener(SuperTextViewParentInterface listener) {
		mListener = listener;
	}

	/**
	 * The activity and the height (keyboard plus menu) the box must stay above while typing.
	 */
	public void setContextActivityAndKeyboard(Activity activity, int keyboardHeight) {
		mActivity = activity;
		mKeyboardHeight = keyboardHeight;
	}

	public void updateKeyboardHeight(int keyboardHeight) {
		mKeyboardHeight = keyboardHeight;
		if (mEditing)
			keepAboveKeyboard();
	}

	public EditText getEditText() {
		return mEditText;
	}

	public View getEditTextLayout() {
		return mEditTextLayout;
	}

	/**
	 * Styles the box from the host's template: its colours and background when the box
	 * background is on, plain black or white text when it is off.
	 */
	public void customizeEditText() {
		if (mListener == null || mListener.getCurrentTemplate() == null)
			return;
		PingTemplate template = mListener.getCurrentTemplate();
		if (mListener.getTextBoxBackgroundActive()) {
			mEditText.setTextColor(template.getFontColorColor());
			if (template.isIsColor())
				mEditTextLayout.setBackgroundColor(template.getBackgroundColorColor());
			else
				mEditTextLayout.setBackgroundResource(template.getBackgroundImageSmall());
		} else {
			mEditText.setTextColor(mListener.getTextBoxFontColorIsBlack() ? Color.BLACK : Color.WHITE);
			mEditTextLayout.setBackgroundColor(Color.TRANSPARENT);
		}
		mEditText.setTextSize(template.getFontSizeSize());
		mEditText.setTypeface(template.getTypeface());
	}

	/**
	 * Opens the box for typing.
	 */
	public void onClick() {
		if (mEditing)
			return;
		mEditing = true;
		customizeEditText();
		mEditTextLayout.setVisibility(View.VISIBLE);
		mEditText.setFocusable(true);
		mEditText.setFocusableInTouchMode(true);
		mEditText.requestFocus();
		if (mListener != null)
			mListener.showSoftKeyboard(mEditText);
		keepAboveKeyboard();
	}

	/**
	 * Ends typing; clean also empties and resets the box. An empty box disappears.
	 */
	public void dismissSuperTextView(boolean clean) {
		if (mEditing) {
			mEditing = false;
			if (mListener != null) {
				mListener.hideSoftKeyboard(mEditText);
				if (mMovedY != 0)
					mListener.moveSuperTextY(-mMovedY);
			}
			mMovedY = 0;
			mEditText.clearFocus();
			mEditText.setFocusable(false);
		}
		if (clean)
			clean();
		if (mEditText.getText().length() == 0)
			mEditTextLayout.setVisibility(View.GONE);
		else
			getAsImage();
	}

	/**
	 * Empties the box and puts it back in the middle, unscaled and unrotated.
	 */
	public void clean() {
		mEditText.setText("");
		mCenterX = mCenterY = -1;
		mScale = 1f;
		mRotation = 0f;
		mBitmap = null;
		mMatrix.reset();
		mEditTextLayout.setVisibility(View.GONE);
		applyTransform();
	}

	public void leftMovement() {
		if (mListener != null)
			mListener.leftMovement();
	}

	public void rightMovement() {
		if (mListener != null)
			mListener.rightMovement();
	}

	/**
	 * A swipe down closes the keyboard.
	 */
	public void downMovement() {
		dismissSuperTextView(false);
	}

	private float centerX() {
		return mCenterX < 0 ? getWidth() / 2f : mCenterX;
	}

	private float centerY() {
		return mCenterY < 0 ? getHeight() / 2f : mCenterY;
	}

	/**
	 * Keys TEXT_CENTER_X and TEXT_CENTER_Y (the box centre in percent of this view), TEXT_SCALE
	 * and TEXT_ROTATION (degrees).
	 */
	public Map<String, String> getPropertiesOfEditText() {
		Map<String, String> properties = new HashMap<String, String>();
		properties.put(TEXT_CENTER_X, String.valueOf(getWidth() > 0 ? 100f * centerX() / getWidth() : 50f));
		properties.put(TEXT_CENTER_Y, String.valueOf(getHeight() > 0 ? 100f * centerY() / getHeight() : 50f));
		properties.put(TEXT_SCALE, String.valueOf(mScale));
		properties.put(TEXT_ROTATION, String.valueOf(mRotation));
		return properties;
	}

	/** Maps the untransformed box (0, 0, w, h) to where it shows in this view. */
	private Matrix boxMatrix() {
		float w = mEditTextLayout.getWidth(), h = mEditTextLayout.getHeight();
		Matrix matrix = new Matrix();
		matrix.postScale(mScale, mScale, w / 2f, h / 2f);
		matrix.postRotate(mRotation, w / 2f, h / 2f);
		matrix.postTranslate(centerX() - w / 2f, centerY() - h / 2f);
		return matrix;
	}

	/**
	 * Draws the box as it looks, unscaled and unrotated, into mBitmap; mMatrix places it in this
	 * view. Null while the box has no size.
	 */
	public Bitmap getAsImage() {
		int w = mEditTextLayout.getWidth(), h = mEditTextLayout.getHeight();
		if (w <= 0 || h <= 0)
			return null;
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		mEditTextLayout.draw(new Canvas(bitmap));
		mBitmap = bitmap;
		mMatrix = boxMatrix();
		return bitmap;
	}

	/**
	 * Bounds of the box as shown, in the coordinates of this view's parent.
	 */
	public Rect getSuperTextViewBounds() {
		RectF bounds = new RectF(0, 0, mEditTextLayout.getWidth(), mEditTextLayout.getHeight());
		boxMatrix().mapRect(bounds);
		bounds.offset(getX(), getY());
		Rect rect = new Rect();
		bounds.round(rect);
		return rect;
	}

	private void applyTransform() {
		mEditTextLayout.setX(centerX() - mEditTextLayout.getWidth() / 2f);
		mEditTextLayout.setY(centerY() - mEditTextLayout.getHeight() / 2f);
		mEditTextLayout.setScaleX(mScale);
		mEditTextLayout.setScaleY(mScale);
		mEditTextLayout.setRotation(mRotation);
	}

	/**
	 * Asks the host to move this view so the box ends above the keyboard.
	 */
	private void keepAboveKeyboard() {
		if (mListener == null || mActivity == null)
			return;
		int[] location = new int[2];
		getLocationOnScreen(location);
		float boxBottom = location[1] + getSuperTextViewBounds().bottom - getY();
		int visibleBottom = mActivity.getWindow().getDecorView().getHeight() - mKeyboardHeight;
		int move = (int) Math.min(0, visibleBottom - boxBottom);
		if (move != 0) {
			mMovedY += move;
			mListener.moveSuperTextY(move);
		}
	}

	/**
	 * Moves the box centre by (dx, dy) if the host allows, else where the host says instead.
	 */
	private void moveBy(float dx, float dy) {
		PointF point = new PointF(centerX() + dx + getX(), centerY() + dy + getY());
		if (mListener != null && !mListener.superTextViewCanMoveToPoint(this, point))
			point = mListener.superTextViewFallbackMoveForPoint(this, point);
		mCenterX = point.x - getX();
		mCenterY = point.y - getY();
		applyTransform();
	}

	private boolean isOnBox(float x, float y) {
		return mEditTextLayout.getVisibility() == View.VISIBLE
				&& getSuperTextViewBounds().contains((int) (x + getX()), (int) (y + getY()));
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			startTracking(ev);
			// While typing, taps go to the text itself.
			return mTracking && !mEditing;
		case MotionEvent.ACTION_POINTER_DOWN:
			return mTracking;
		case MotionEvent.ACTION_MOVE:
			return mTracking && (Math.abs(ev.getX() - mDownX) > mTouchSlop || Math.abs(ev.getY() - mDownY) > mTouchSlop);
		default:
			return false;
		}
	}

	private void startTracking(MotionEvent ev) {
		mTracking = isOnBox(ev.getX(), ev.getY());
		mDragged = false;
		mDownX = mLastX = ev.getX();
		mDownY = mLastY = ev.getY();
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			startTracking(ev);
			return mTracking;
		case MotionEvent.ACTION_POINTER_DOWN:
			if (ev.getPointerCount() == 2) {
				mLastSpan = span(ev);
				mLastAngle = angle(ev);
			}
			return true;
		case MotionEvent.ACTION_POINTER_UP:
			// The finger that stays drags from where it is.
			int stays = ev.getActionIndex() == 0 ? 1 : 0;
			mLastX = ev.getX(stays);
			mLastY = ev.getY(stays);
			return true;
		case MotionEvent.ACTION_MOVE:
			if (!mTracking)
				return false;
			if (ev.getPointerCount() >= 2) {
				float span = span(ev), angle = angle(ev);
				if (mLastSpan > 0)
					mScale = Math.max(0.2f, Math.min(5f, mScale * span / mLastSpan));
				mRotation += angle - mLastAngle;
				mLastSpan = span;
				mLastAngle = angle;
				mDragged = true;
				applyTransform();
			} else {
				float dx = ev.getX() - mLastX, dy = ev.getY() - mLastY;
				if (mDragged || Math.abs(ev.getX() - mDownX) > mTouchSlop || Math.abs(ev.getY() - mDownY) > mTouchSlop) {
					mDragged = true;
					moveBy(dx, dy);
				}
				mLastX = ev.getX();
				mLastY = ev.getY();
			}
			return true;
		case MotionEvent.ACTION_UP:
			if (mTracking && !mDragged)
				onClick();
			else if (mTracking && !mEditing)
				getAsImage();
			mTracking = false;
			return true;
		case MotionEvent.ACTION_CANCEL:
			mTracking = false;
			return true;
		default:
			return mTracking;
		}
	}

	private static float span(MotionEvent ev) {
		return (float) Math.hypot(ev.getX(1) - ev.getX(0), ev.getY(1) - ev.getY(0));
	}

	private static float angle(MotionEvent ev) {
		return (float) Math.toDegrees(Math.atan2(ev.getY(1) - ev.getY(0), ev.getX(1) - ev.getX(0)));
	}
}
