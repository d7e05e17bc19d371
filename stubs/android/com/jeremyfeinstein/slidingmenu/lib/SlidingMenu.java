/*
 * Wraps an activity's content in a frame whose menu lies beneath it: showMenu shifts the content
 * right by the behind width and shows the menu, showContent undoes both, and one handler serves
 * both intercepted and direct touches.
 */
package com.jeremyfeinstein.slidingmenu.lib;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Stand-in for jfeinstein10's SlidingMenu library, which is not served. Only the members the app
 * calls: a container holding the activity's content above a left menu of behind-width. Opening
 * moves the content right by that width and shows the menu; a drag from the left edge (touch mode
 * MARGIN) opens it, a tap on the uncovered content closes it. No animation, no fade.
 */
public class SlidingMenu extends FrameLayout {

    public static final int SLIDING_CONTENT = 1;
    public static final int TOUCHMODE_MARGIN = 0;
    public static final int TOUCHMODE_NONE = 2;
    public static final int LEFT = 0;

    /** Called when the menu is opened. */
    public interface OnOpenListener {
        void onOpen();
    }

    private final FrameLayout menuFrame;
    private View content;
    private OnOpenListener openListener;
    private Drawable shadow;
    private int shadowWidth;
    private int behindWidth;
    private int touchModeAbove = TOUCHMODE_MARGIN;
    private boolean slidingEnabled = true;
    private boolean open;
    private boolean tracking;
    private float downX;
    private final int marginThreshold;
    private final int touchSlop;

    public SlidingMenu(Context context) {
        super(context);
        menuFrame = new FrameLayout(context);
        menuFrame.setVisibility(View.INVISIBLE);
        addView(menuFrame, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        marginThreshold = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48,
                context.getResources().getDisplayMetrics());
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        setWillNotDraw(false);
    }

    /** Only LEFT is supported. */
    public void setMode(int mode) {
    }

    public void setTouchModeAbove(int mode) {
        touchModeAbove = mode;
    }

    public void setSlidingEnabled(boolean enabled) {
        slidingEnabled = enabled;
    }

    public void setShadowWidthRes(int resId) {
        shadowWidth = getResources().getDimensionPixelSize(resId);
    }

    public void setShadowDrawable(int resId) {
        shadow = getResources().getDrawable(resId, getContext().getTheme());
    }

    public void setBehindWidthRes(int resId) {
        behindWidth = getResources().getDimensionPixelSize(resId);
        menuFrame.setLayoutParams(new LayoutParams(behindWidth, LayoutParams.MATCH_PARENT));
    }

    /** Kept for the caller; the menu opens at once, so there is no partial fade. */
    public void setFadeDegree(float degree) {
    }

    /** SLIDING_CONTENT: takes the activity's content view and puts itself in its place. */
    public void attachToActivity(Activity activity, int slideStyle) {
        // The slideStyle argument is ignored, so the content view is moved whatever style is
        // passed; the library does this only for SLIDING_CONTENT, and with SLIDING_WINDOW it moves
        // the window decor's child instead.
        ViewGroup contentParent = (ViewGroup) activity.findViewById(android.R.id.content);
        content = contentParent.getChildAt(0);
        contentParent.removeView(content);
        contentParent.addView(this);
        addView(content);
        if (content.getBackground() == null) {
            TypedArray a = activity.getTheme().obtainStyledAttributes(
                    new int[] {android.R.attr.windowBackground});
            content.setBackgroundResource(a.getResourceId(0, 0));
            a.recycle();
        }
    }

    public void setMenu(int res) {
        menuFrame.removeAllViews();
        LayoutInflater.from(getContext()).inflate(res, menuFrame, true);
    }

    public void setOnOpenListener(OnOpenListener listener) {
        openListener = listener;
    }

    public void showMenu() {
        if (open) {
            return;
        }
        open = true;
        menuFrame.setVisibility(View.VISIBLE);
        if (content != null) {
            content.setTranslationX(behindWidth);
        }
        invalidate();
        if (openListener != null) {
            openListener.onOpen();
        }
    }

    public void showContent() {
        open = false;
        if (content != null) {
            content.setTranslationX(0);
        }
        menuFrame.setVisibility(View.INVISIBLE);
        invalidate();
    }

    public void toggle() {
        if (open) {
            showContent();
        } else {
            showMenu();
        }
    }

    public boolean isMenuShowing() {
        return open;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (open && shadow != null) {
            shadow.setBounds(behindWidth - shadowWidth, 0, behindWidth, getHeight());
            shadow.draw(canvas);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return handleTouch(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        handleTouch(ev);
        return true;
    }

    private boolean handleTouch(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = ev.getX();
            if (open && downX >= behindWidth) {
                showContent();
                return true;
            }
            tracking = !open && slidingEnabled && touchModeAbove == TOUCHMODE_MARGIN
                    && downX < marginThreshold;
        } else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && tracking
                && ev.getX() - downX > touchSlop) {
            tracking = false;
            showMenu();
            return true;
        }
        return false;
    }
}
