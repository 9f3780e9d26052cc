/*
 * Shows the expanded form of the floating recorder panel: back, record, video-manager and
 * show/hide-UI buttons, plus a progress wheel and a red-dot badge. onClick handles the buttons.
 * Back closes the panel and asks SrpUIController for the recorder dialog. Record registers a
 * RecordStatus observer before starting, and that observer's events also close the panel. The
 * other buttons dispatch events through mRecordMgr. Progress and red-dot updates arrive as
 * messages to a main-looper Handler, so callers on any thread change the views only on the main
 * thread. onCreate must run before the setters that touch its views, and onDestroy saves the
 * red-dot state and removes the observer.
 */
package com.rallaria.pandora.srp.ui.dialog;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rallaria.pandora.srp.OnRecordListener;
import com.rallaria.pandora.srp.cache.SharedPreferences;
import com.rallaria.pandora.srp.cache.UserSettings;
import com.rallaria.pandora.srp.event.Event;
import com.rallaria.pandora.srp.event.EventCenter;
import com.rallaria.pandora.srp.event.EventSource;
import com.rallaria.pandora.srp.event.Observer;
import com.rallaria.pandora.srp.ui.SrpUIController;
import com.rallaria.pandora.srp.ui.component.MovableClickFloatPanel;
import com.rallaria.pandora.srp.ui.component.ProgressWheel;
import com.rallaria.pandora.srp.util.FloatPanelUtil;
import com.rallaria.pandora.srp.util.RecordControllerActivity;
import com.rallaria.pandora.srp.util.ResUtil;
import com.rallaria.pandora.srp.util.log.LogUtil;

public class ExpandDialog extends MovableClickFloatPanel implements View.OnClickListener {

    private String TAG = "PSR ExpandDialog";
    /**
     * Message codes for mHandler. WHAT_PROGRESS carries an Integer and WHAT_RED_DOT a Boolean,
     * matching the casts in handleMessage.
     */
    private final static int WHAT_PROGRESS = 0;
    private final static int WHAT_RED_DOT = 1;
    private ImageView mBtn_record;
    private ProgressBar mRecordStatusLoadProgress;
    private ProgressWheel mProgressWheel;
    /**
     * Static, so the last red-dot state is shared by every instance. onCreate reloads it from
     * preferences.
     */
    private static boolean mIsRedDot;
    private ImageView mRedDot;
    private ImageView mBtn_ui_control;
    private TextView mText_ui_control;
    private Context mContext;

    /**
     * Whether the game UI is shown. It starts true and is changed only through
     * setUIBtnControlVisibility.
     */
    private boolean mControlUI_Show_Status = true;

    public boolean getControlUIShowStatus() {
        return mControlUI_Show_Status;
    }

    private Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case WHAT_PROGRESS:
                    int progress = (int) msg.obj;
                    LogUtil.i(TAG, "progress =" + progress);
                    if (mProgressWheel != null) {
                        // A value of 360 or more hides the wheel. For example, 120 shows the wheel
                        // at 120, while 360 hides it.
                        if (progress >= 360) {
                            mProgressWheel.setVisibility(View.INVISIBLE);
                        } else {
                            mProgressWheel.setVisibility(View.VISIBLE);
                            mProgressWheel.setProgress(progress);
                        }
                    }
                    break;
                case WHAT_RED_DOT:
                    boolean isRedDot = (boolean) msg.obj;
                    LogUtil.i(TAG, "redDot =" + isRedDot);
                    mIsRedDot = isRedDot;
                    if (mIsRedDot) {
                        mRedDot.setVisibility(View.VISIBLE);
                    } else {
                        mRedDot.setVisibility(View.GONE);
                    }
                    // Saved on every change so that a later onCreate restores the same badge
                    // state.
                    SharedPreferences.getInstance().setOpenRedDot(mIsRedDot);
                    break;
            }
        }
    };

    public ExpandDialog(Context context) {
        super(context);
        this.mContext = context;
    }

    @Override
    public void onClick(View v) {
        final int id = v.getId();
        // Every button except the UI toggle is disabled for 500 ms after a tap, so a fast second
        // tap does not repeat the action. The toggle stays usable for quick switching.
        if (id != ResUtil.getId(getContext(), "btn_ui_control")) {
            v.setEnabled(false);
            v.postDelayed(new Runnable() {
                @Override
                public void run() {
                    v.setEnabled(true);
                }
            }, 500);
        }

        if (id == ResUtil.getId(getContext(), "ic_back")) {
            finish();
            SrpUIController.getInstance().showRecordDialog(mContext, false);
        } else if (id == ResUtil.getId(getContext(), "btn_record")) {
            //处理录屏运行时 点击录屏问题
            EventCenter.addUIObserver(mRecordStateListener, "RecordStatus", 1002, 1003);

            // With activity-layer support enabled, the start goes through
            // RecordControllerActivity; otherwise it goes straight to mRecordMgr. Both paths pass
            // 2.
            if (UserSettings.getBoolean(UserSettings.KEY_ACTIVITY_LAYER_SUPPORT, false)) {
                RecordControllerActivity.recordHandler(2, mContext);
            } else {
                mRecordMgr.prepareRecordEnv(2);
            }
        } else if (id == ResUtil.getId(getContext(), "btn_videomanager")) {
            mRecordMgr.dispatchResult(OnRecordListener.EVENT_ID_SHOW_DIALOG, 0, "");
        } else if (id == ResUtil.getId(getContext(), "btn_ui_control")) {
            // The dispatched value reflects the new state: if the UI was shown, it becomes hidden
            // and "0" is sent; if it was hidden, it becomes shown and "1" is sent.
            boolean showStatus = getControlUIShowStatus();
            setUIBtnControlVisibility(!showStatus);
            mRecordMgr.dispatchResult(OnRecordListener.EVENT_ID_UI_CONTROL_STATUS, 0, showStatus ? "0" : "1");
        }

    }

    @Override
    protected void onCreate() {
        super.onCreate();
        Context context = getContext();
        setContentView(ResUtil.getLayoutId(context, "psr_layout_float_record_expand"));
        (findViewById(ResUtil.getId(context, "ic_back"))).setOnClickListener(this);
        mBtn_record = (ImageView) findViewById(ResUtil.getId(context, "btn_record"));
        mBtn_record.setOnClickListener(this);
        (findViewById(ResUtil.getId(context, "btn_videomanager"))).setOnClickListener(this);
        mRecordStatusLoadProgress = (ProgressBar) findViewById(ResUtil.getId(context, "record_loading_icon"));
        mProgressWheel = (ProgressWheel) findViewById(ResUtil.getId(context, "pb_progress"));
        mRedDot = (ImageView) findViewById(ResUtil.getId(context, "red_dot"));
        mIsRedDot = SharedPreferences.getInstance().isRedDotShow();
        if (mIsRedDot) {
            mRedDot.setVisibility(View.VISIBLE);
        } else {
            mRedDot.setVisibility(View.GONE);
        }
        mBtn_ui_control = (ImageView) findViewById(ResUtil.getId(context, "btn_ui_control"));
        if (mBtn_ui_control != null) {
            mBtn_ui_control.setOnClickListener(this);
        }
        mText_ui_control = (TextView) findViewById(ResUtil.getId(context, "text_ui_control"));
        setRecordStatusDialogLoading(false);
        setFinishOnTouchOutside(true);
        if (UserSettings.getBoolean(UserSettings.KEY_LOCK_POSITION, false)) {
            lockMove();
        }
        setUIBtnControlVisibility(mControlUI_Show_Status);
        float ratioWidth = UserSettings.getFloat(UserSettings.KEY_SCALE_RECORD_DIALOG_X, 1f);
        float ratioHeight = UserSettings.getFloat(UserSettings.KEY_SCALE_RECORD_DIALOG_Y, 1f);
        // Scaling runs only when both saved ratios differ from 1. For example, ratios of 0.8 and 1
        // leave the layout untouched.
        if (ratioWidth != 1 && ratioHeight != 1) {
            RelativeLayout layout = (RelativeLayout) findViewById(ResUtil.getId(context, "background"));
            ViewGroup.LayoutParams layoutParams = layout.getLayoutParams();
            int width = layoutParams.width;
            int height = layoutParams.height;
            // Compound assignment narrows back to int. A 201-pixel width at ratio 0.75 gives
            // 150.75, which becomes 150.
            width *= ratioWidth;
            height *= ratioHeight;
            layoutParams.width = width;
            layoutParams.height = height;
            layout.setLayoutParams(layoutParams);
            FloatPanelUtil.scaleAllChildren(layout, ratioWidth, ratioHeight);
            layout.requestLayout();
            layout.invalidate();
        }
    }

    public void updateRedDot(boolean isRedDot) {
        mIsRedDot = isRedDot;
        // The field is set at once, so a read before the message is handled already sees the new
        // value. The handler then updates the view and saves the state.
        sendMsg(WHAT_RED_DOT, isRedDot);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        SharedPreferences.getInstance().setOpenRedDot(mIsRedDot);
        // Uses the same RecordStatus source and event codes as the registration in onClick.
        EventCenter.removeObserver(mRecordStateListener, new EventSource("RecordStatus"), 1002, 1003);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Consuming the back key stops it from closing the panel.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    public void sendMsg(int what, Object obj) {
        Message msg = Message.obtain();
        msg.what = what;
        msg.obj = obj;
        mHandler.sendMessage(msg);
    }

    /**
     * Requires onCreate to have run, since both views are used without null checks. Passing true
     * shows the spinner and makes the record button unclickable.
     */
    public void setRecordStatusDialogLoading(boolean isBlock) {
        int visibility = View.GONE;
        if (isBlock) {
            visibility = View.VISIBLE;
        }

        mRecordStatusLoadProgress.setVisibility(visibility);
        mBtn_record.setClickable(!isBlock);
    }

    /**
     * The icon and text offer the opposite action: while the UI is visible they show the hide
     * option. The new state is stored here and passed on to SrpUIController.
     */
    public void setUIBtnControlVisibility(boolean isVisible) {
        if (isVisible) {
            if (mBtn_ui_control != null)
                mBtn_ui_control.setImageResource(ResUtil.getDrawableId(mContext, "psr_ic_hide_ui"));
            if (mText_ui_control != null)
                mText_ui_control.setText(ResUtil.getString(mContext, "psr_title_float_window_hide_ui"));
        } else {
            if (mBtn_ui_control != null)
                mBtn_ui_control.setImageResource(ResUtil.getDrawableId(mContext, "psr_ic_show_ui"));
            if (mText_ui_control != null)
                mText_ui_control.setText(ResUtil.getString(mContext, "psr_title_float_window_show_ui"));
        }
        mControlUI_Show_Status = isVisible;
        SrpUIController.getInstance().setUIControlStatus(mControlUI_Show_Status);
    }

    @Override
    public void show() {
        super.show();
    }

    private Observer mRecordStateListener = new Observer() {
        @Override
        public void onNotify(Event event) {
            if (event != null) {
                if (event.what == 1002) { //  得到是否是 服务开启，录屏的状态
                    //表明 点击录屏之前服务已开启录屏，
                    //不进行录屏操作。direct进入小View 处理
                    finish();
                    SrpUIController.getInstance().showRecordDialogForRecording(mContext);
                } else if (event.what == 1003) {
                    // Event 1003 closes this panel and reopens the recorder dialog with false, the
                    // same path the back button takes.
                    finish();
                    SrpUIController.getInstance().showRecordDialog(mContext, false);
                }
            }
        }
    };

}
