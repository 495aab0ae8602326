package com.todddavies.components.progressbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Stand-in for Todd Davies' ProgressWheel: a ring whose bar sweeps clockwise from the top over
 * {@link #setProgress} degrees (0-360) on a fainter rim, with the layout's android:text, if any,
 * in the middle.
 */
public class ProgressWheel extends View {

    private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";

    private final Paint mRimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mBarPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mBounds = new RectF();
    private final String mText;
    private int mProgress;

    public ProgressWheel(Context context) {
        this(context, null);
    }

    public ProgressWheel(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        mRimPaint.setStyle(Paint.Style.STROKE);
        mRimPaint.setStrokeWidth(4 * density);
        mRimPaint.setColor(Color.argb(0x44, 0xff, 0xff, 0xff));
        mBarPaint.setStyle(Paint.Style.STROKE);
        mBarPaint.setStrokeWidth(4 * density);
        mBarPaint.setColor(Color.WHITE);
        mTextPaint.setColor(Color.WHITE);
        mTextPaint.setTextSize(14 * density);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        // Only android:text is read from the layout, and colours and widths are fixed here, while
        // the library's view reads its text, colours and widths from its own styled attributes.
        mText = attrs == null ? null : attrs.getAttributeValue(ANDROID_NS, "text");
    }

    /** Degrees of the wheel to fill, 0 to 360. */
    public void setProgress(int degrees) {
        mProgress = Math.max(0, Math.min(360, degrees));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float inset = mBarPaint.getStrokeWidth() / 2;
        mBounds.set(getPaddingLeft() + inset, getPaddingTop() + inset, getWidth() - getPaddingRight() - inset,
                getHeight() - getPaddingBottom() - inset);
        canvas.drawArc(mBounds, 0, 360, false, mRimPaint);
        canvas.drawArc(mBounds, -90, mProgress, false, mBarPaint);
        if (mText != null) {
            float y = mBounds.centerY() - (mTextPaint.descent() + mTextPaint.ascent()) / 2;
            canvas.drawText(mText, mBounds.centerX(), y, mTextPaint);
        }
    }
}
