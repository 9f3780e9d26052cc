/*
 * Wraps a single content view in a FrameLayout and routes its key and touch input through an
 * optional FloatContainerListener. Touches are first checked against the first child's bounds. A
 * press outside them calls onTouchOutside, and the rest of that gesture is swallowed. Other events
 * go to the listener and then to normal FrameLayout dispatch. setContentView removes all children
 * before adding, so getWrappedChild sees the content set last at index 0, and getResources hands
 * out resources reset to a default configuration.
 */
package com.rallaria.pandora.srp.ui.component;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

class FloatViewContainer extends FrameLayout {
    private FloatContainerListener mListener;
    /**
     * Set by an ACTION_DOWN outside the child and kept until the next ACTION_DOWN. While true,
     * that gesture's move, up and cancel events are consumed without reaching the listener or the
     * children.
     */
    private boolean isOutSide = false;

    public FloatViewContainer(Context context) {
        super(context);
    }

    /**
     * Coordinates are local to this container, and a 5-pixel margin counts as inside. With the
     * child at x 0 and 100 wide, x 105 is inside and x 106 outside; negative values down to -5 are
     * inside too. With no child, nothing is out of bounds.
     */
    private boolean isOutOfBounds(int x, int y) {
        View child = getWrappedChild();
        if (child != null) {
            if (x < -5 || y < -5
                    || x > (child.getX() + child.getWidth() + 5)
                    || y > (child.getY() + child.getHeight() + 5)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // The listener gets first refusal; a true return consumes the key before the view
        // hierarchy sees it.
        if (mListener != null && mListener.dispatchKeyEvent(event)) {
            return true;
        }

        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (mListener != null) {
            switch (ev.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    if (isOutOfBounds((int) ev.getX(), (int) ev.getY())) {
                        isOutSide = true;
                        mListener.onTouchOutside();
                        Log.i("FloatViewContainer", "ACTION_DOWN=====");
                        return true;
                    } else {
                        isOutSide = false;
                        // An inside press clears the flag and calls the listener's
                        // onConfigurationChanged with a null configuration.
                        if (mListener != null) {
                            mListener.onConfigurationChanged(null);
                        }
                    }
                    break;

                case MotionEvent.ACTION_MOVE:
                    if (isOutSide) {
                        Log.i("FloatViewContainer", "ACTION_MOVE=====");
                        return true;
                    }
                    break;

                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    if (isOutSide) {
                        Log.i("FloatViewContainer", "ACTION_UP=====");
                        return true;
                    }
                    break;
            }
        }

        // Events not swallowed above reach the listener next and, if it returns false, normal
        // FrameLayout dispatch to the children.
        if (mListener != null && mListener.dispatchTouchEvent(ev)) {
            return true;
        }

        return super.dispatchTouchEvent(ev);
    }

    @Override
    public Resources getResources() {
        // Each call updates the Resources object itself to a default Configuration (for example a
        // font scale of 1). Anything read through this view's getResources therefore resolves
        // against defaults rather than the device's current settings.
        Resources resources = super.getResources();
        Configuration configuration = new Configuration();
        configuration.setToDefaults();
        if (resources != null) {
            resources.updateConfiguration(configuration, resources.getDisplayMetrics());
        }
        return resources != null ? resources : super.getResources();
    }

    public View getWrappedChild() {
        if (getChildCount() <= 0) {
            return null;
        }

        return getChildAt(0);
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (mListener != null) {
            mListener.onConfigurationChanged(newConfig);
        }
        postInvalidate();
    }

    public void setContentView(int layoutResId) {
        // Old content is removed first, so the inflated layout becomes child 0, the view that
        // getWrappedChild and the bounds check use.
        removeAllViews();
        LayoutInflater.from(getContext()).inflate(layoutResId, this);
    }

    public void setContentView(View view) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        // A view without layout params is made to fill the container.
        if (params == null) {
            params = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
        }
        setContentView(view, params);
    }

    public void setContentView(View view, ViewGroup.LayoutParams params) {
        removeAllViews();
        addView(view, params);
    }

    public void setFloatContainerListener(FloatContainerListener listener) {
        mListener = listener;
    }

    public interface FloatContainerListener {

        boolean dispatchKeyEvent(KeyEvent event);

        boolean dispatchTouchEvent(MotionEvent event);

        void onConfigurationChanged(Configuration newConfig);

        void onTouchOutside();

    }

}
