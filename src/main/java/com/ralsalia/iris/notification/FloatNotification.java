/*
 * Shows a floating prompt over other apps that offers to turn on multimedia enhancement for one of
 * three source types: game, image or video. showNotification adds a FloatView and reports to the
 * callback. The view's first button press calls onClickOpen, which first turns off night display
 * or reading mode if one is active. It then sets the enhancement preferences, flashes a short "is
 * on" view and switches the prompt to a "got it" state. Pressing "got it", or the view's 10 s
 * timeout, calls onDismiss. That removes the prompt and tells the callback the prompt is no longer
 * shown. The two window views are held in fields and cleared on removal.
 */
package com.ralsalia.iris.notification;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;

import com.ralsalia.iris.App;
import com.ralsalia.iris.util.CmdFactory;
import com.ralsalia.iris.util.CmdInterface;
import com.vng.pubgmobile.R;

public class FloatNotification implements INotifyUser {
    private static final String VIDEO = "iris_notify_type_video";
    private static final String GAME = "iris_notify_type_game";
    private static final String IMAGE = "iris_notify_type_image";
    private static final String TAG = "FloatNotification";
    protected ContentResolver mCr;
    protected NotifiedCallback mCallback;
    private WindowManager mWindowManager;
    private FloatView mNotificationUserOpenView;
    private View mNotificationIsOn;
    private SharedPreferences sp;
    private CmdInterface cmdUtil;
    private String type;

    public FloatNotification(Context context, String type) {
        mWindowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        mCr = context.getContentResolver();
        sp = PreferenceManager.getDefaultSharedPreferences(context);
        // The type must be one of the three constants. Null or any other string, such as a package
        // name, throws at construction.
        if (type==null||(!GAME.equals(type)&&!IMAGE.equals(type)&&!VIDEO.equals(type)))
            throw new IllegalArgumentException("notification type Illegal");
        this.type = type;
        cmdUtil = CmdFactory.getCMDer();
    }

    public void setCallback(NotifiedCallback notifiedCallback) {
        mCallback = notifiedCallback;
    }

    private FloatView getNotificationView(Context context) {
        return new FloatView(context,this);
    }


    /**
     * The prompt window is translucent and sized to its content, with a vertical offset of 900 px.
     * FLAG_NOT_TOUCH_MODAL lets touches outside the prompt reach the windows behind it.
     */
    private LayoutParams getNotificationUserLayparm() {
        LayoutParams lp = new LayoutParams();
        lp.format = PixelFormat.TRANSLUCENT;
        lp.type = LayoutParams.TYPE_SYSTEM_ALERT;
        lp.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        lp.width =LayoutParams.WRAP_CONTENT;
        lp.height = LayoutParams.WRAP_CONTENT;
        lp.y = 900;
        return lp;
    }


    /**
     * The confirmation uses a system overlay with no flags. Its smaller offset of 550 places it
     * above the prompt.
     */
    private LayoutParams getNotificationUserIsOnLayparm() {
        LayoutParams lp = new LayoutParams();
        lp.format = PixelFormat.TRANSLUCENT;
        lp.type = LayoutParams.TYPE_SYSTEM_OVERLAY;
        lp.width =LayoutParams.WRAP_CONTENT;
        lp.height = LayoutParams.WRAP_CONTENT;
        lp.y = 550;
        return lp;
    }

    //来源类型 游戏、图片、视频；
    public String getNotifyCationType() {
        return type;
    }

    @Override
    public void showNotification(Context context) {
        if (App.isDebug)
        Log.d(TAG, "showNotification() called with: context = [" + context + "]");
        // A new view is created on each call. The field keeps only the latest view, which
        // dismissNotifyView removes.
        mNotificationUserOpenView = getNotificationView(context);
        LayoutParams lp = getNotificationUserLayparm();
        mWindowManager.addView(mNotificationUserOpenView, lp);
        mNotificationUserOpenView.setFocusable(true);
        mNotificationUserOpenView.setFocusableInTouchMode(true);
        // The callback hears about visibility first and then about the notification itself,
        // through onNotified.
        if (mCallback!=null)
            mCallback.onShowStatusChange(true);
        onNotified();
    }

    public void onNotified(){
        if (mCallback != null) {
            mCallback.onNotifiedCallback(getNotifyCationType(), true);
        }
    }
    @Override
    public void onClickOpen(Context context) {
        //此处有三种 虚级效果 1.直接打开 2.普通护眼关闭 直接打开 3.阅读模式关闭 直接打开
        if (isNightModeActivated(context)) {
            onEyeCOnfortModeOpen(context);
        } else if (isReadingmodeActived(context)) {
            onReadingmodeOpen(context);
        } else {
            onNormalOpen(context);
        }

    }

    @Override
    public void onGotIt() {
        onDismiss();
    }

    @Override
    public void onDismiss() {
        //至此流程走完
        dismissNotifyView();
        if (mCallback!=null)
            mCallback.onShowStatusChange(false);
    }

    /**
     * The field is nulled after removal, so repeated dismissals, from the button and from the
     * timeout, remove the view only once.
     */
    private void dismissNotifyView() {
        if (mNotificationUserOpenView != null) {
            mWindowManager.removeView(mNotificationUserOpenView);
            mNotificationUserOpenView = null;
        }
    }

    private void dismissToast (){
        if (mNotificationIsOn != null) {
            mWindowManager.removeView(mNotificationIsOn);
            mNotificationIsOn = null;
        }
    }

    /**
     * All three preferences are written as true on every open. Each edit is applied on its own.
     */
    private void onNormalOpen(Context context) {
        sp.edit().putBoolean("multimedia_enhancement", true).apply();
        sp.edit().putBoolean("sdr_to_hdr", true).apply();
        sp.edit().putBoolean("ultra_dimming", true).apply();
        mNotificationIsOn=LayoutInflater.from(context).inflate(R.layout.view_float_notification_ison,null);
        mWindowManager.addView(mNotificationIsOn,getNotificationUserIsOnLayparm());
        // The confirmation removes itself after 2000 ms.
        mNotificationIsOn.postDelayed(new Runnable() {
            @Override
            public void run() {
                dismissToast();
            }
        },2000);

        // This re-adds the prompt if it was dismissed meanwhile, such as by the timeout during the
        // 2 s night display delay. The timer restart then gives it a fresh 10 s before
        // auto-dismissal.
        if (mNotificationUserOpenView==null){
            mNotificationUserOpenView = getNotificationView(context);
            LayoutParams lp = getNotificationUserLayparm();
            mWindowManager.addView(mNotificationUserOpenView, lp);
        }
        mNotificationUserOpenView.updateShowingTime();
        mNotificationUserOpenView.showGotIt();
    }

    private void onEyeCOnfortModeOpen(Context context) {
        disActivedNightMode(context);
        // While the animating flag is set, FloatView ignores button taps. This keeps a second tap
        // from re-entering the open flow during the 2 s wait.
        if (mNotificationUserOpenView!=null){
            mNotificationUserOpenView.setEyeConfortModeAnaimating(true);
            mNotificationUserOpenView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // If the view was dismissed meanwhile, this field is null and onNormalOpen re-adds it.
                    if (mNotificationUserOpenView != null)
                        mNotificationUserOpenView.setEyeConfortModeAnaimating(false);
                    onNormalOpen(context);
                }
            },2000);

        }else {
            onNormalOpen(context);
        }
    }

    private void onReadingmodeOpen(Context context) {
        // The always-enable preference is cleared before closing reading mode. The order matters
        // because the preference would otherwise keep the mode on.
        sp.edit().putBoolean("reading_mode_always_enable", false).apply();
        cmdUtil.closeReadingmode();
        onNormalOpen(context);
    }

    private boolean isReadingmodeActived(Context context) {
        return cmdUtil.isOnReadingmode();
    }

    private void disActivedNightMode(Context context) {
        Settings.Secure.putInt(context.getContentResolver(), "night_display_activated", 0);
    }

    private boolean isNightModeActivated(Context context) {
        boolean isActived=false;
        try {
            // Only the value 1 counts as active. An absent setting reads as the default 0 and so
            // as inactive.
            int mode = Settings.Secure.getIntForUser(context.getContentResolver(), "night_display_activated", 0);
            isActived = mode == 1;
        } catch (Settings.SettingNotFoundException ex) {
            isActived = false;
        }
        return isActived;
    }

    /**
     * Video has its own check in VideoFloatNotification. The other types use the type string
     * itself as a secure-settings key, where 1 means already notified and absent or any other
     * value means not.
     */
    public static boolean isSettingsNotified(ContentResolver cr, String type) {
        if (VIDEO.equals(type)) {
            return VideoFloatNotification.isSettingsNotified(cr);
        }
        return Settings.Secure.getInt(cr, type, 0) == 1;
    }

    /**
     * Callbacks from the notification: onNotifiedCallback with the type when the prompt is shown,
     * and onShowStatusChange with true on show and false on dismiss.
     */
    public interface NotifiedCallback {
        void onNotifiedCallback(String type, boolean interrupt);
        boolean interceptNotification(String type);
        void onShowStatusChange(boolean isShow );
    }
}
