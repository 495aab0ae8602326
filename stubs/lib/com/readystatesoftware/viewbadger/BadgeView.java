package com.readystatesoftware.viewbadger;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.FrameLayout;
import android.widget.TabWidget;
import android.widget.TextView;

/**
 * Stand-in for android-viewbadger's BadgeView: a small text badge laid over a target view. The
 * target is wrapped in a FrameLayout in its parent's place (for a tab, the badge goes into the tab
 * indicator), and the badge sits in one corner of it, hidden until {@link #show}.
 */
public class BadgeView extends TextView {

    public static final int POSITION_TOP_LEFT = 1;
    public static final int POSITION_TOP_RIGHT = 2;
    public static final int POSITION_BOTTOM_LEFT = 3;
    public static final int POSITION_BOTTOM_RIGHT = 4;
    public static final int POSITION_CENTER = 5;

    private int mPosition = POSITION_TOP_RIGHT;
    /**
     * Both margins start at zero here, while the library's badge starts with a default margin of
     * 5dp.
     */
    private int mMarginHorizontal;
    private int mMarginVertical;

    public BadgeView(Context context, View target) {
        super(context);
        init();
        if (target != null && target.getParent() instanceof ViewGroup) {
            ViewGroup parent = (ViewGroup) target.getParent();
            int index = parent.indexOfChild(target);
            ViewGroup.LayoutParams params = target.getLayoutParams();
            parent.removeView(target);
            FrameLayout container = new FrameLayout(context);
            parent.addView(container, index, params);
            container.addView(target, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            container.addView(this);
        }
    }

    public BadgeView(Context context, TabWidget tabs, int tabIndex) {
        super(context);
        init();
        View tab = tabs.getChildTabViewAt(tabIndex);
        if (tab instanceof ViewGroup) {
            FrameLayout container = new FrameLayout(context);
            ((ViewGroup) tab).addView(container, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            container.addView(this);
        }
    }

    private void init() {
        int pad = (int) (5 * getResources().getDisplayMetrics().density);
        setPadding(pad, 0, pad, 0);
        setTextColor(Color.WHITE);
        setTypeface(Typeface.DEFAULT_BOLD);
        // The badge is an oval here, while the library's default badge background is a red rounded
        // rectangle.
        ShapeDrawable background = new ShapeDrawable(new OvalShape());
        background.getPaint().setColor(Color.RED);
        setBackgroundDrawable(background);
        setVisibility(View.GONE);
        applyLayout();
    }

    public void setBadgePosition(int position) {
        mPosition = position;
        applyLayout();
    }

    public void setBadgeMargin(int horizontal, int vertical) {
        mMarginHorizontal = horizontal;
        mMarginVertical = vertical;
        applyLayout();
    }

    /** Whether the badge is showing (not whether its whole view tree is). */
    @Override
    public boolean isShown() {
        return getVisibility() == View.VISIBLE;
    }

    public void show(boolean animate) {
        if (animate) {
            AlphaAnimation fadeIn = new AlphaAnimation(0, 1);
            fadeIn.setDuration(200);
            startAnimation(fadeIn);
        }
        setVisibility(View.VISIBLE);
    }

    public void hide() {
        hide(false);
    }

    public void hide(boolean animate) {
        if (animate) {
            AlphaAnimation fadeOut = new AlphaAnimation(1, 0);
            fadeOut.setDuration(200);
            startAnimation(fadeOut);
        }
        setVisibility(View.GONE);
    }

    private void applyLayout() {
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        switch (mPosition) {
        case POSITION_TOP_LEFT:
            lp.gravity = Gravity.LEFT | Gravity.TOP;
            lp.setMargins(mMarginHorizontal, mMarginVertical, 0, 0);
            break;
        case POSITION_BOTTOM_LEFT:
            lp.gravity = Gravity.LEFT | Gravity.BOTTOM;
            lp.setMargins(mMarginHorizontal, 0, 0, mMarginVertical);
            break;
        case POSITION_BOTTOM_RIGHT:
            lp.gravity = Gravity.RIGHT | Gravity.BOTTOM;
            lp.setMargins(0, 0, mMarginHorizontal, mMarginVertical);
            break;
        case POSITION_CENTER:
            lp.gravity = Gravity.CENTER;
            break;
        default:
            lp.gravity = Gravity.RIGHT | Gravity.TOP;
            lp.setMargins(0, mMarginVertical, mMarginHorizontal, 0);
            break;
        }
        setLayoutParams(lp);
    }
}
