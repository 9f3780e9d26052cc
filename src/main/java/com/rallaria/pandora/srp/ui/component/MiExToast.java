/*
 * Shows a Toast's view by calling the show and hide methods of the Toast's internal TN object
 * through reflection, rather than through Toast.show. The constructor looks up that object, its
 * window layout params and its two methods. show copies the current view into TN, shows it and,
 * for a positive duration, schedules hide after that many seconds. The isShow flag makes repeated
 * show or hide calls do nothing until the state changes.
 */
package com.rallaria.pandora.srp.ui.component;

import android.content.Context;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

// 通过反射直接控制Toast内部TN显示和隐藏的Toast
public class MiExToast {

    private static final String TAG = "PSR ExToast";
    private Object mTN;
    private Toast toast;
    private Method show;
    private Method hide;
    private Context mContext;
    /**
     * Durations are in seconds: LENGTH_SHORT is 2 and LENGTH_LONG is 4, while LENGTH_ALWAYS (0)
     * schedules no automatic hide.
     */
    private int mDuration = LENGTH_SHORT;
    private LayoutInflater inflate;
    private int animations = -1;
    public WindowManager.LayoutParams params;

    /**
     * Created with the constructing thread's Looper, so the instance must be built on a thread
     * that has one, and the delayed hide runs there.
     */
    private Handler handler = new Handler();
    private boolean isShow = false;

    private Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            hide();
        }
    };

    public static final int LENGTH_ALWAYS = 0;

    public static final int LENGTH_SHORT = 2;

    public static final int LENGTH_LONG = 4;


    public MiExToast(Context mContext) {
        super();
        this.mContext = mContext;
        if (toast == null) {
            toast = new Toast(this.mContext);
        }

        inflate = (LayoutInflater) this.mContext

                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        initTN();
    }

    private void initNextViewField() {
        try {
            toast.setView(getView());
            // TN shows whatever its mNextView holds, so the view set through setView is copied
            // there before each show.
            Field mNextView = mTN.getClass().getDeclaredField("mNextView");
            mNextView.setAccessible(true);
            mNextView.set(mTN, toast.getView());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initTN() {
        try {
            // Any failure in this lookup is only printed. show, hide and params then stay null,
            // and later invoke calls throw inside their own try blocks, which print the exception
            // as well.
            Field tnField = toast.getClass().getDeclaredField("mTN");
            tnField.setAccessible(true);
            mTN = tnField.get(toast);

            Field tnParamsField = mTN.getClass().getDeclaredField("mParams");
            tnParamsField.setAccessible(true);
            params = (WindowManager.LayoutParams) tnParamsField.get(mTN);
            // Flags are replaced, not added to, and -1 is MATCH_PARENT, so the toast window spans
            // the screen.
            params.flags = WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
            params.width = -1;
            params.height = -1;
            if (animations != -1) {
                params.windowAnimations = animations;
            }
            show = mTN.getClass().getMethod("show");
            hide = mTN.getClass().getMethod("hide");

        } catch (Exception e) {
            e.printStackTrace();
        }
        // Runs even if reflection failed, centering the toast with no offset.
        setGravity(Gravity.CENTER, 0, 0);
    }

    public int getAnimations() {
        return this.animations;
    }

    public int getDuration() {
        return this.mDuration;
    }

    public int getGravity() {
        return toast.getGravity();
    }

    public float getHorizontalMargin() {
        return toast.getHorizontalMargin();
    }

    public float getVerticalMargin() {
        return toast.getVerticalMargin();
    }

    public View getView() {
        return toast.getView();
    }

    public int getXOffset() {
        return toast.getXOffset();
    }

    public int getYOffset() {
        return toast.getYOffset();
    }

    /**
     * 隐藏此Toast
     */
    public void hide() {
        // Does nothing unless shown; isShow is cleared even if the reflective call failed.
        if (!isShow) {
            return;
        }
        try {
            hide.invoke(mTN);
        } catch (Exception e) {
            e.printStackTrace();
        }

        isShow = false;
    }

    public void setAnimations(int animations) {
        this.animations = animations;
    }

    public void setDuration(int duration) {
        this.mDuration = duration;
    }

    /**
     * 设置通知栏的位置
     *
     * @param gravity Gravity.TOP | Gravity.CENTER_HORIZONTAL
     * @param xOffset
     * @param yOffset
     */
    public void setGravity(int gravity, int xOffset, int yOffset) {
        toast.setGravity(gravity, xOffset, yOffset);
    }

    public void setMargin(float horizontalMargin, float verticalMargin) {
        toast.setMargin(horizontalMargin, verticalMargin);
    }

    public void setView(int layout) {
        // Inflated without a parent, so layout params from the layout's root element are not
        // applied.
        View v = inflate.inflate(layout, null);
        if (v != null) {
            toast.setView(v);
        }
    }

    public void setView(View v) {
        toast.setView(v);
    }

    /**
     * 显示此Toast
     */
    public void show() {
        if (isShow) {
            return;
        }
        initNextViewField();
        try {
            show.invoke(mTN);
        } catch (Exception e) {
            e.printStackTrace();
        }
        isShow = true;
        // A positive duration hides after mDuration * 1000 ms, for example 2000 ms for
        // LENGTH_SHORT; the flag is set even if the show call failed.
        if (mDuration > 0) {
            handler.postDelayed(hideRunnable, mDuration * 1000);
        }
    }
}
