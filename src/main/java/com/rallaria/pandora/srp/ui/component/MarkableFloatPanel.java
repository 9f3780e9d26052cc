/*
 * A floating panel that remembers where its window was and restores it. The window's x and y are
 * written to a global cache preference on hide, stop and destroy. They are read back when the
 * panel starts or when initPosition places it, with -1 in either key meaning no saved position.
 * Restoring snaps a window that sits partly off the left, top, right or bottom edge back onto the
 * screen. Both steps can be turned off with setRevertMark and setSaveMark.
 */
package com.rallaria.pandora.srp.ui.component;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.graphics.PointF;
import android.view.Gravity;
import android.view.WindowManager;

import com.rallaria.pandora.srp.util.PreferenceUtil;
import com.rallaria.pandora.srp.util.log.LogUtil;

public class MarkableFloatPanel extends SRPNotFullFloatPanel {
    private static final String KEY_RECORD_ICON_POSITION_X = "record_icon_position_x";
    private static final String KEY_RECORD_ICON_POSITION_Y = "record_icon_position_y";
    private String TAG = "PSR MarkableFloatPanel";

    private SharedPreferences mSharedPreferences;
    private Context mContext;

    private boolean isRevertMark = true;
    private boolean isSaveMark = true;

    public MarkableFloatPanel(Context context) {
        super(context);
        mContext = context;
        mSharedPreferences = PreferenceUtil.getGlobalCachePreference(context);
    }

    /**
     * 获取悬浮按钮(主视图)中心的当前坐标
     *
     * @return Point
     */
    public Point getCurCenterPosition() {
        WindowManager.LayoutParams params = getAttributes();

        // Window x and y are the top-left corner, so half the measured content size is added: at x
        // 200 with a 100-pixel width, the center is 250.
        int x = params.x + getViewContainer().getMeasuredWidth() / 2;
        int y = params.y + getViewContainer().getMeasuredHeight() / 2;

        return new Point(x, y);
    }

    /**
     * 获取悬浮按钮(主视图)中心的当前坐标百分比
     *
     * @return PointF
     */
    public PointF getCurCenterPositionPercent() {
        int screenW = getScreenWidth();
        int screenH = getScreenHeight();

        Point curCenterPoint = getCurCenterPosition();

        float xP = 0;
        float yP = 0;
        // A zero screen size leaves that ratio at 0 instead of dividing by zero; a center of 540
        // on a 1080-wide screen gives 0.5.
        if (screenW != 0) {
            xP = curCenterPoint.x * 1.0f / screenW;
        }

        if (screenH != 0) {
            yP = curCenterPoint.y * 1.0f / screenH;
        }

        PointF pointF = new PointF(xP, yP);

        return pointF;
    }

    protected Point getRecordIconPositionByPreF() {
        // -1 is the default for a missing key, which callers read as no saved position.
        int x = mSharedPreferences.getInt(KEY_RECORD_ICON_POSITION_X, -1);
        int y = mSharedPreferences.getInt(KEY_RECORD_ICON_POSITION_Y, -1);
        return new Point(x, y);
    }

    @Override
    public void hide() {
        super.hide();

        // hide, onStop and onDestroy all save, so the last window origin is stored on each of
        // these exits.
        saveMarkPosition();
    }

    protected void initPosition(float xPercent, float yPercent) {
        WindowManager.LayoutParams windowParam = getAttributes();

        //获取存在本地缓存中的坐标位置
        Point point = getRecordIconPositionByPreF();
        // A saved position takes precedence over the arguments; the percentages are used only when
        // none exists.
        if (point.x != -1 && point.y != -1) {
            if (point.equals(0, 0)) {
                windowParam.x = 0;
                windowParam.y = 0;
            } else {
                windowParam.x = point.x;
                windowParam.y = point.y;
            }
        } else {
            // Each argument below 0 means unset, 0 to 1 means a fraction of the screen at which
            // the center is placed, and above 1 means an absolute pixel value. With a 1080-wide
            // screen, a 100-wide view and 0.5, x is 540 - 50 = 490. The result is clamped at 0 but
            // not at the far edge.
            if (xPercent < 0) {  // 未设置位置
                windowParam.x = 0;
            } else if (xPercent <= 1) { // 设置了相对位置
                windowParam.x = (int) (getScreenWidth() * xPercent - getViewContainer().getMeasuredWidth() / 2);

                if (windowParam.x < 0) {
                    windowParam.x = 0;
                }
            } else { // 设置了绝对位置
                windowParam.x = (int) (xPercent);
            }

            if (yPercent < 0) { // 未设置位置
                // An unset y puts the window's bottom edge on the screen's bottom edge.
                windowParam.y = getScreenHeight() - getViewContainer().getMeasuredHeight();
            } else if (yPercent <= 1) { // 设置了相对位置
                windowParam.y = (int) (getScreenHeight() * yPercent - getViewContainer().getMeasuredHeight() / 2);

                if (windowParam.y < 0) {
                    windowParam.y = 0;
                }
            } else { // 设置了绝对位置
                windowParam.y = (int) (yPercent);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        saveMarkPosition();
    }

    @Override
    protected void onStart() {
        super.onStart();

        if (isRevertMark) {
            WindowManager.LayoutParams windowParam = getAttributes();
            Point point = getRecordIconPositionByPreF();
            if (!point.equals(-1, -1)) {
                int state; //0:使用缓存坐标;1:贴靠左边或上边;2:贴靠右边或下边
                // x and y are the right and bottom edges of the stored position. With a 100-wide
                // view on a 1080-wide screen, a saved x of -30 gives 70 and snaps to 0, and a
                // saved x of 1000 gives 1100 and snaps to 980. Any other x, including one entirely
                // off screen, is kept as saved, and y follows the same rule against the screen
                // height.
                int x = point.x + getViewContainer().getMeasuredWidth();
                int y = point.y + getViewContainer().getMeasuredHeight();
                if (x > 0 && x < getViewContainer().getMeasuredWidth()) {
                    //有一部分图标在左边
                    state = 1;
                    windowParam.x = 0;
                } else if (x > getScreenWidth()
                        && x < (getScreenWidth() + getViewContainer().getMeasuredWidth())) {
                    //有一部分图标在右边
                    state = 2;
                    windowParam.x = getScreenWidth() - getViewContainer().getMeasuredWidth();
                } else {
                    //图标刚好在可视范围内，用图标坐标
                    state = 0;
                    windowParam.x = point.x;
                }
                LogUtil.i(TAG, "onStart setPositionX : " + windowParam.x + ";state:" + state);
                if (y > 0 && y < getViewContainer().getMeasuredHeight()) {
                    //有一部分图标在上边
                    state = 1;
                    windowParam.y = 0;
                } else if (y > getScreenHeight()
                        && y < (getScreenHeight() + getViewContainer().getMeasuredHeight())) {
                    //有一部分图标在下边
                    state = 2;
                    windowParam.y = getScreenHeight() - getViewContainer().getMeasuredHeight();
                } else {
                    //图标刚好在可视范围内，用图标坐标
                    windowParam.y = point.y;
                }
                LogUtil.i(TAG, "onStart setPositionY : " + windowParam.y + ";state:" + state);
            }
            // The restored coordinates are applied through setGravity only when
            // isNeedPermissionPhone is set; otherwise they are only written into the object
            // getAttributes returned.
            if (isNeedPermissionPhone) {
                setGravity(Gravity.TOP | Gravity.LEFT, windowParam.x, windowParam.y);
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        saveMarkPosition();
    }

    protected void saveMarkPosition() {
        // Stores the current window origin whatever its value; commit writes synchronously on the
        // calling thread.
        if (isSaveMark) {
            WindowManager.LayoutParams params = getAttributes();
            int recordX = params.x;
            int recordY = params.y;
            LogUtil.i(TAG, "saveMarkPosition x,y:" + recordX + ":" + recordY);
            setRecordIconPositionToPreF(recordX, recordY);
        }
    }

    protected void setRecordIconPositionToPreF(int x, int y) {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putInt(KEY_RECORD_ICON_POSITION_X, x);
        editor.putInt(KEY_RECORD_ICON_POSITION_Y, y);
        editor.commit();
    }

    /**
     * Only read in onStart; clearing it leaves the window attributes untouched there.
     */
    protected void setRevertMark(boolean revertMark) {
        isRevertMark = revertMark;
    }

    protected void setSaveMark(boolean saveMark) {
        isSaveMark = saveMark;
    }


}
