/*
 * A marked floating panel whose window can be dragged and tapped. onTouchEvent records the pointer
 * and window origin on press. Once the finger passes an 8-pixel slop, it moves the window by the
 * total offset, and on release it treats the gesture as a click only if no drag happened.
 * Subclasses react through the empty onPanelClick, onPanelOutSideClick and onStartDragging hooks.
 * setPosition places the window from percentages on the UI thread and hides the content when they
 * leave 0 to 1, and lockMove and unLockMove turn window movement off and on.
 */
package com.rallaria.pandora.srp.ui.component;

import android.content.Context;
import android.graphics.Point;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.rallaria.pandora.nsr.IRecorderProtocol;
import com.rallaria.pandora.srp.util.SRCommon;
import com.rallaria.pandora.srp.util.log.LogUtil;

/**
 * 可拖拽和可点击的的悬浮窗
 */
public class MovableClickFloatPanel extends MarkableFloatPanel {
    /**
     * Raw pixels that either axis must move from the press point before a gesture counts as a
     * drag.
     */
    private static final int TOUCH_SLOP = 8;
    /**
     * True until a drag starts in a gesture and reset on its up or cancel. It decides whether a
     * release is a click and makes onStartDragging fire once per drag.
     */
    private boolean mClickable = true;
    private float mTouchStartX;
    private float mTouchStartY;
    private float mLastRawX;
    private float mLastRawY;
    protected IRecorderProtocol mRecordMgr;
    private boolean isLockMove = false;

    public MovableClickFloatPanel(Context context) {
        super(context);

        unFocusWindow();
    }

    /**
     * Maps percentages to a window origin, going through dp when the game activity's metrics are
     * available. On a 1080-pixel-wide screen at density 2, dpw is 540, so a 100-pixel view at 0.5
     * gets x = (270 - 25) * 2 = 490. Values below 0 give 0, values from 0 to 1 center the view at
     * that fraction clamped at 0, and values above 1 put the right or bottom edge flush with the
     * screen.
     */
    private Point getInScreenPosition(float xPercent, float yPercent) {
        Context context = SRCommon.getGameActivity();
        int x = 0;
        int y = 0;

        if (context != null) {
            DisplayMetrics dm = context.getResources().getDisplayMetrics();
            float density = dm.density;
            int dpw = (int) (dm.widthPixels / density);
            int dph = (int) (dm.heightPixels / density);

            int width = getViewContainer().getMeasuredWidth();
            int height = getViewContainer().getMeasuredHeight();

            int xTemp = (int) ((dpw * xPercent - width / density / 2) * density);
            int yTemp = (int) ((dph * yPercent - height / density / 2) * density);

            if (xPercent < 0) {
                x = 0;
            } else if (xPercent <= 1) {
                x = Math.max(0, xTemp);
            } else {
                x = getScreenWidth() - width;
            }

            if (yPercent < 0) {
                y = 0;
            } else if (yPercent <= 1) {
                y = Math.max(0, yTemp);
            } else {
                y = getScreenHeight() - height;
            }
        } else {
            // Without the activity, the pixel screen size is used directly, and values above 1 put
            // the window's origin at the screen's width or height, beyond that edge.
            if (xPercent < 0) {
                x = 0;
            } else if (xPercent <= 1) {
                x = (int) (getScreenWidth() * xPercent - getViewContainer().getMeasuredWidth() / 2);

                if (x < 0) {
                    x = 0;
                }
            } else {
                x = getScreenWidth();
            }

            if (yPercent < 0) {
                y = 0;
            } else if (yPercent <= 1) {
                y = (int) (getScreenHeight() * yPercent - getViewContainer().getMeasuredHeight() / 2);

                if (y < 0) {
                    y = 0;
                }
            } else {
                y = getScreenHeight();
            }
        }

        return new Point(x, y);
    }

    private void hideOutOfScreen(float xPercent, float yPercent) {
        // A GONE view stays gone; the current position is saved instead of changing visibility.
        if (getViewContainer().getVisibility() == View.GONE) {
            LogUtil.i("MovableClickFloatPanel", "visible is gone!");
            saveMarkPosition();
            return;
        }

        // Content is made INVISIBLE, not GONE, for any percentage outside 0 to 1, and visible
        // again once both are back in range.
        if (xPercent < 0
              || yPercent < 0
              || xPercent > 1
              || yPercent > 1) {
            getViewContainer().setVisibility(View.INVISIBLE);
        } else {
            getViewContainer().setVisibility(View.VISIBLE);
        }
    }

    private void updateViewPosition(float x, float y) {
        WindowManager.LayoutParams params = getAttributes();
        int previousX = params.x;
        int previousY = params.y;

        final int width = getViewContainer().getMeasuredWidth();
        final int height = getViewContainer().getMeasuredHeight();

        // Each axis is clamped to 0 through screen size minus view size: with a 1080 screen and a
        // 100 view, 1200 becomes 980 and -40 becomes 0.
        if (x < 0) {
            params.x = 0;
        } else if (x > (getScreenWidth() - width)) {
            params.x = getScreenWidth() - width;
        } else {
            params.x = (int) x;
        }

        if (y < 0) {
            params.y = 0;
        } else if (y > (getScreenHeight() - height)) {
            params.y = getScreenHeight() - height;
        } else {
            params.y = (int) y;
        }

        // The window manager is called only when the clamped origin changed, and a failure there
        // is logged rather than thrown.
        if (params.x != previousX || params.y != previousY) {
            try {
                getWindowManager().updateViewLayout(getViewContainer(), params);
            } catch (Exception e) {
                LogUtil.e("MovableClickFloatPanel[updateViewPosition]",
                        e.getMessage(),
                        e);
            }
        }
    }

    public void lockMove() {
        if (isLockMove) {
            return;
        }

        isLockMove = true;
    }

    /**
     * 非点击移动悬浮按钮
     *
     * @param event MotionEvent
     * @return true:拦截事件;false:不拦截
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // With isNeedPermissionPhone set, drags, clicks and outside taps are all ignored here.
        if (isNeedPermissionPhone) {
            return false;
        }

        switch (event.getAction()) {
            case MotionEvent.ACTION_OUTSIDE:
                onPanelOutSideClick();

                break;
            case MotionEvent.ACTION_DOWN:
                final WindowManager.LayoutParams params = getAttributes();

                // Raw screen coordinates are kept apart from the window origin, so each move is
                // computed as the origin plus the total offset since the press.
                mLastRawX = event.getRawX();
                mLastRawY = event.getRawY();
                mTouchStartX = params.x;
                mTouchStartY = params.y;
                break;
            case MotionEvent.ACTION_MOVE:
                // The mLastRaw values are not updated during a move, so dx and dy are measured
                // from the press, not from the previous move event.
                final float dx = event.getRawX() - mLastRawX;
                final float dy = event.getRawY() - mLastRawY;

                if (Math.abs(dx) >= TOUCH_SLOP || Math.abs(dy) >= TOUCH_SLOP) {
                    if (mClickable) {
                        onStartDragging();
                    }

                    mClickable = false;

                    float posX = dx + mTouchStartX;
                    float posY = dy + mTouchStartY;

                    // When locked, the gesture still counts as a drag and suppresses the click,
                    // but the window stays where it is.
                    if (!isLockMove) {
                        updateViewPosition(posX, posY);
                    }
                } else {
                    break;
                }

                return false;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // ACTION_CANCEL is handled like ACTION_UP, so a cancelled gesture without a drag
                // also calls onPanelClick.
                if (!mClickable) {
                    mClickable = true;
                    return true;
                } else {
                    onPanelClick();
                }

                break;
        }

        return false;
    }

    public void setPosition(final float x, final float y) {
        try {
            // The window is moved on the UI thread and only while attached; the visibility change
            // runs on the UI thread too.
            runOnUIThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (mAttached) {
                            WindowManager.LayoutParams params = getAttributes();
                            Point point = getInScreenPosition(x, y);
                            params.x = point.x;
                            params.y = point.y;
                            getWindowManager().updateViewLayout(getViewContainer(), params);
                        }
                        hideOutOfScreen(x, y);
                    } catch (Exception e) {
                        LogUtil.e("MovableClickFloatPanel", e.getMessage());
                    }
                }
            });
        } catch (Exception e) {
            LogUtil.e("MovableClickFloatPanel[setPosition]",
                    e.getMessage(),
                    e);
        }
    }

    /**
     * Empty hooks for subclasses; the click fires on release of an undragged gesture.
     */
    protected void onPanelClick() {
    }

    protected void onPanelOutSideClick() {
    }

    protected void onStartDragging() {
    }

    /**
     * Only stored here, for subclasses to use through mRecordMgr.
     */
    public void setRecordManager(IRecorderProtocol recordManager) {
        mRecordMgr = recordManager;
    }

    public void unLockMove() {
        if (!isLockMove) {
            return;
        }

        isLockMove = false;
    }
}
