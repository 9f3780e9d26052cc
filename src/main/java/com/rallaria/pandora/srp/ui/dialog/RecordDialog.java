/*
 * A draggable floating record panel that shows the recording state and pops short tip bubbles
 * beside itself. Callers change state through updateStatus, which stores the new status at once
 * and applies the matching RecordDialogUI view later on the main thread. Progress, red-dot and
 * finish-warning updates go through a main-looper Handler, so they can be sent from any thread.
 * Unless manual-mark mode is on, the constructor subscribes to RecordStatus events 1000 and 1001,
 * and onDestroy unsubscribes. Tip bubbles are separate WindowManager views placed next to the
 * panel, and they are removed on stop, destroy, drag start or after a delay.
 */
package com.rallaria.pandora.srp.ui.dialog;

import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.rallaria.pandora.srp.OnRecordListener;
import com.rallaria.pandora.srp.cache.DefaultSettings;
import com.rallaria.pandora.srp.cache.SharedPreferences;
import com.rallaria.pandora.srp.cache.UserSettings;
import com.rallaria.pandora.srp.event.Event;
import com.rallaria.pandora.srp.event.EventCenter;
import com.rallaria.pandora.srp.event.EventSource;
import com.rallaria.pandora.srp.event.Observer;
import com.rallaria.pandora.srp.ui.SrpUIController;
import com.rallaria.pandora.srp.ui.component.MovableClickFloatPanel;
import com.rallaria.pandora.srp.util.ResUtil;
import com.rallaria.pandora.srp.util.SRCommon;
import com.rallaria.pandora.srp.util.log.LogUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class RecordDialog extends MovableClickFloatPanel {
    private String TAG = "PSR RecordDialog";

    private static final int WHAT_PROGRESS = 0;
    private static final int WHAT_RED_DOT = 1;
    private static final int WHAT_RECORD_FINISH = 2;

    private static final int FLOAT_TIPS_DURATION_MS = 3000;

    /**
     * Static, so every RecordDialog instance reads and writes the same red-dot flag.
     */
    private static boolean mIsRedDot;

    private FrameLayout mFloatTipsRoot;

    public enum Status {
        INIT, RECORDING, ENCODING, PREVIEW
    }

    /**
     * Counts WHAT_RECORD_FINISH ticks; at 3 the loop hides the init status view and stops
     * rescheduling.
     */
    private int mRecordFinishWarnCount = 0;
    private boolean mIsFirstShow = false;

    private Status mStatus = Status.INIT;
    /**
     * The status the UI last applied, used to decide whether an ENCODING update may be shown.
     */
    private Status mPreviewStatus = Status.INIT;

    private RecordDialogUI mRecordDialogUI;
    private boolean mFloatTipsAttached = false;
    /**
     * Shared between the auto-hide delay and removeFloatTipsInner, which cancels it so a stale
     * timer cannot remove a newer bubble.
     */
    private final Runnable mHideFloatTipsRunnable = new Runnable() {
        @Override
        public void run() {
            removeFloatTipsInner();
        }
    };

    /**
     * Bound to the main looper, so every branch below touches views on the UI thread whatever
     * thread sent the message.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case WHAT_PROGRESS:

                    // obj carries a boxed Integer from sendMsg, and this cast unboxes it.
                    int progress = (int) msg.obj;
                    LogUtil.i(TAG, "progress =" + progress);
                    mRecordDialogUI.updateProgressWheel(progress);
                    break;

                case WHAT_RED_DOT:
                    boolean redDot = (boolean) msg.obj;
                    LogUtil.i(TAG, "redDot =" + redDot);
                    mIsRedDot = redDot;
                    mRecordDialogUI.updateRedDot(mIsRedDot);
                    // The red dot is persisted so that a later switch to INIT can restore it from
                    // SharedPreferences.
                    SharedPreferences.getInstance().setOpenRedDot(mIsRedDot);
                    break;

                // Loop trace with the view hidden: the first tick shows it, the count goes 0 to 1
                // and it reposts after 1s; the ticks at 1 and 2 raise the count to 3; the fourth
                // tick hides the view and ends, so the view stays up for about three seconds.
                case WHAT_RECORD_FINISH:
                    // With no status view the loop stops without counting.
                    if(mRecordDialogUI.getStatusView() == null) {
                        return;
                    }
                    if(mRecordFinishWarnCount >= 3) {
                        mRecordDialogUI.updateInitRecordStatusView(false);
                        return;
                    }
                    if (mRecordDialogUI.getStatusView().getVisibility() != View.VISIBLE) {
                        mRecordDialogUI.updateInitRecordStatusView(true);
                    }
                    mRecordFinishWarnCount++;
                    mainHandler.sendEmptyMessageDelayed(WHAT_RECORD_FINISH, 1000);
                    break;
            }
        }
    };


    /**
     * Event 1000 opens the preview with a null client id and starts the finish-warning loop; event
     * 1001 resets the panel to INIT.
     */
    private Observer mRecordStatusListener = new Observer() {
        @Override
        public void onNotify(Event event) {
            if (event == null) {
                return;
            }
            switch (event.what) {
                case 1000:
                    startPreview(null);
                    sendMsg(WHAT_RECORD_FINISH, null);
                    break;
                case 1001:
                    initRecord();
                    break;
            }
        }
    };

    public RecordDialog(Context context, RecordDialogUI.RecordStatusDialogListener listener) {
        super(context);
        mRecordDialogUI = new RecordDialogUI(this, context, listener);
        registerAllListener();
    }

    @Override
    protected void onCreate() {
        super.onCreate();
        setContentView(ResUtil.getLayoutId(getContext(), "psr_layout_float_record"));
        // The UI picks the panel position from the default setting and the position read by
        // getRecordIconPositionByPreF.
        mRecordDialogUI.initPosition(DefaultSettings.getInstance().getDefaultManualRecorderPosition(), getRecordIconPositionByPreF());
        if (UserSettings.getBoolean(UserSettings.KEY_LOCK_POSITION, false)) {
            lockMove();
        }
        // Called after setContentView so the UI can bind to the inflated container.
        mRecordDialogUI.onViewCreated(getViewContainer());
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The start-record result is dispatched only when setShowType last left the first-show
        // flag true and manual-mark mode is off.
        if (mIsFirstShow) {
            if (mRecordMgr != null && !SrpUIController.getInstance().isManualMarkMode()) {
                mRecordMgr.dispatchResult(OnRecordListener.EVENT_ID_START_RECORD, 1005, "float record dialog showed");
            }
        }
    }

    @Override
    protected void onStop() {
        removeFloatTipsInner();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        removeFloatTipsInner();
        super.onDestroy();
        mRecordDialogUI.onDestroy();
        removeAllListener();
    }

    @Override
    protected void onStartDragging() {
        super.onStartDragging();
        removeFloatTipsInner();
    }

    /**
     * True while the observer is not registered; it keeps registration and removal from running
     * twice.
     */
    private boolean isRemove = true;

    private void registerAllListener() {
        // In manual-mark mode no observer is added and isRemove stays true, so removeAllListener
        // returns early.
        if (SrpUIController.getInstance().isManualMarkMode() || !isRemove) {
            return;
        }
        isRemove = false;
        EventCenter.addUIObserver(mRecordStatusListener, "RecordStatus", 1000,
                1001);
    }

    private void removeAllListener() {
        if (isRemove) {
            return;
        }
        isRemove = true;
        EventCenter.removeObserver(mRecordStatusListener, new EventSource("RecordStatus"), 1000,
                1001);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is consumed, so it cannot dismiss the panel.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Two true calls in a row toggle the flag: false then true sets true, and a second true resets
     * it to false; a false call always sets false.
     */
    public void setShowType(boolean isFirstShow) {
        if (isFirstShow) {
            if (mIsFirstShow) {
                mIsFirstShow = false;
                return;
            }
        }
        mIsFirstShow = isFirstShow;
    }

    public void startRecord() {
        updateStatus(Status.RECORDING);
    }

    public void startPreview(String clientId) {
        mRecordDialogUI.startPreview(clientId);

    }

    public void updatePauseStatus() {
        mRecordDialogUI.updatePauseStatus();

    }

    public void updateResumeStatus() {
        mRecordDialogUI.updateResumeStatus();
    }

    public void updateRedDot(boolean isShow) {
        mIsRedDot = isShow;
        sendMsg(WHAT_RED_DOT, isShow);
    }

    /**
     * mStatus is written before posting, so getStatus sees the new value at once; the runnable
     * reads mStatus when it runs, so several quick updates all apply the latest status.
     */
    public void updateStatus(Status status) {
        mStatus = status;
        SRCommon.runOnMain(new Runnable() {
            @Override
            public void run() {
                if (mStatus != Status.INIT) {
                    mRecordDialogUI.setStartRecordView();
                } else {
                    mRecordDialogUI.setInitRecordView();
                }

                switch (mStatus) {
                    case INIT:
                        mIsRedDot = SharedPreferences.getInstance().isRedDotShow();
                        mRecordDialogUI.updateRedDot(mIsRedDot);
                        break;
                    case RECORDING:
                        mRecordDialogUI.updateRecordingStatus();
                        break;
                    case ENCODING:
                        Log.i(TAG, "mPreStatus:" + mPreviewStatus);
                        // ENCODING is shown only straight after RECORDING; this return also skips
                        // updating mPreviewStatus.
                        if (mPreviewStatus != Status.RECORDING) {
                            return;
                        }
                        mRecordDialogUI.updateEncodingStatus();
                        break;

                    case PREVIEW:
                        mRecordDialogUI.updatePreviewStatus();
                        break;
                }
                mPreviewStatus = mStatus;
            }
        });

    }

    public void initRecord() {
        updateStatus(Status.INIT);
    }

    public void updateWarningStatus(final String warnContent, final int longTime) {
        SRCommon.runOnMain(new Runnable() {
            @Override
            public void run() {
                mRecordDialogUI.updateWarningStatus(warnContent, longTime);
            }
        });
    }

    public void startEncoding() {
        updateStatus(Status.ENCODING);
    }

    public Status getStatus() {
        return mStatus;
    }

    public void showFloatTips(String tips) {
        showFloatTips(tips, FLOAT_TIPS_DURATION_MS);
    }

    public void showFloatTips(final String tips, final int durationMs) {
        // A null or empty text or a non-positive duration shows nothing.
        if (tips == null || tips.isEmpty() || durationMs <= 0) {
            return;
        }
        final View container = getViewContainer();
        if (container == null) {
            return;
        }
        // Posting to the container's queue runs the bubble code after pending layout, so the
        // anchor size read later is more likely to be set.
        container.post(new Runnable() {
            @Override
            public void run() {
                showFloatTipsInner(container, tips, durationMs);
            }
        });
    }

    public void dispatchManualMarkStart() {
        if (mRecordMgr == null) {
            return;
        }
        // If building the JSON throws, an empty string is dispatched instead.
        String json = "";
        try {
            JSONObject obj = new JSONObject();
            obj.put("action", "start");
            obj.put("rts", System.currentTimeMillis());
            json = obj.toString();
        } catch (JSONException ignore) {
        }
        mRecordMgr.dispatchResult(OnRecordListener.EVENT_ID_MANUAL_MARK, 0, json);
    }

    public void dispatchManualMarkEnd() {
        if (mRecordMgr == null) {
            return;
        }
        String json = "";
        try {
            JSONObject obj = new JSONObject();
            obj.put("action", "end");
            obj.put("rts", System.currentTimeMillis());
            json = obj.toString();
        } catch (JSONException ignore) {
        }
        mRecordMgr.dispatchResult(OnRecordListener.EVENT_ID_MANUAL_MARK, 0, json);
    }

    public long getManualMarkElapsedMs() {
        // Measured from the start time RecordDialogUI records.
        return System.currentTimeMillis() - mRecordDialogUI.mStartTime;
    }

    private TextView inflateFloatTipsView() {
        int layoutId = ResUtil.getLayoutId(getContext(), "psr_manual_tips");
        // A layout id of 0 means the resource was not found.
        if (layoutId == 0) {
            return null;
        }
        try {
            View root = LayoutInflater.from(getContext()).inflate(layoutId, null);
            // Only a layout whose root is a TextView is used; any other root gives null.
            if (root instanceof TextView) {
                return (TextView) root;
            }
        } catch (Exception e) {
            LogUtil.e(TAG, "inflate psr_manual_tips fail: " + e.getMessage());
        }
        return null;
    }

    private void removeFloatTipsInner() {
        // The pending auto-hide is cancelled first, even when no bubble is attached.
        mainHandler.removeCallbacks(mHideFloatTipsRunnable);
        if (mFloatTipsRoot != null && mFloatTipsAttached) {
            try {
                getWindowManager().removeViewImmediate(mFloatTipsRoot);
            } catch (Exception e) {
                LogUtil.e(TAG, "removeFloatTips removeView fail: " + e.getMessage());
            }
        }
        // Both fields are reset even if removeViewImmediate threw, so the next show starts clean.
        mFloatTipsRoot = null;
        mFloatTipsAttached = false;
    }

    private void showFloatTipsInner(View anchor, String tips, int duration) {
        // No bubble is shown while the panel is closing or hidden.
        if (isFinishing() || !isShowing()) {
            return;
        }
        // Any earlier bubble is removed, so at most one is on screen.
        removeFloatTipsInner();

        final android.content.res.Resources res = getContext().getResources();
        final float density = res.getDisplayMetrics().density;
        // When the panel centre is in the left half, the bubble goes to its right with the
        // left-pointing background, and to its left otherwise.
        final boolean anchoredLeft = getCurCenterPositionPercent().x < 0.5f;
        TextView tipsView = inflateFloatTipsView();
        if (tipsView == null) {
            return;
        }
        tipsView.setText(tips);

        String bgId = anchoredLeft ? "psr_tips_bubble_left" : "psr_tips_bubble_right";
        Drawable d = ResUtil.getDrawable(getContext(), bgId);
        if (d == null) {
            return;
        }
        tipsView.setBackground(d);
        Rect padding = new Rect();
        // The drawable's padding is copied so the text sits inside the bubble's drawn area.
        if (d.getPadding(padding)) {
            tipsView.setPadding(padding.left, padding.top, padding.right, padding.bottom);
        }

        FrameLayout root = new FrameLayout(getContext());
        root.addView(tipsView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        mFloatTipsRoot = root;

        int screenW = getScreenWidth();
        int screenH = getScreenHeight();
        // The bubble is measured with AT_MOST screen bounds to get its wrap-content size before it
        // is added to a window.
        root.measure(
                View.MeasureSpec.makeMeasureSpec(screenW, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(screenH, View.MeasureSpec.AT_MOST));
        int tipsW = root.getMeasuredWidth();
        int tipsH = root.getMeasuredHeight();

        int gap = dp(density, 2);
        WindowManager.LayoutParams panelParams = getAttributes();
        int panelX = panelParams.x;
        int panelY = panelParams.y;
        // If the anchor is not laid out yet, its measured size is used instead.
        int panelW = anchor.getWidth() > 0 ? anchor.getWidth() : anchor.getMeasuredWidth();
        int panelH = anchor.getHeight() > 0 ? anchor.getHeight() : anchor.getMeasuredHeight();

        // Example at density 3, so gap 6: a left-anchored panel at x=0, width 150, gives targetX
        // 156; a right-anchored panel at x=900 with tipsW 300 gives 900-300-6 = 594.
        int targetX;
        if (anchoredLeft) {
            targetX = panelX + panelW + gap;
        } else {
            targetX = panelX - tipsW - gap;
        }
        // Vertically centred on the panel; a bubble taller than the panel aligns with its top
        // because the offset is held at 0.
        int targetY = panelY + Math.max(0, (panelH - tipsH) / 2);

        // 不让气泡超出屏幕
        if (targetX < 0) targetX = 0;
        // Clamping example: screenW 1080, tipsW 300 and targetX 900 give 780; a bubble wider than
        // the screen is pinned at 0.
        if (targetX + tipsW > screenW) targetX = Math.max(0, screenW - tipsW);
        if (targetY < 0) targetY = 0;
        if (targetY + tipsH > screenH) targetY = Math.max(0, screenH - tipsH);

        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        // The same window type as the panel keeps the bubble in the panel's window layer.
        params.type = panelParams.type;
        params.format = PixelFormat.RGBA_8888;
        params.gravity = Gravity.TOP | Gravity.LEFT;
        // 透传触摸，不挡主按钮的点击。
        params.flags = panelParams.flags & (WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                | WindowManager.LayoutParams.FLAG_FULLSCREEN)
                | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        // System UI visibility, and from Android P the cutout mode, are copied so the bubble uses
        // the same screen area as the panel.
        params.systemUiVisibility = panelParams.systemUiVisibility;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            params.layoutInDisplayCutoutMode = panelParams.layoutInDisplayCutoutMode;
        }
        params.width = WindowManager.LayoutParams.WRAP_CONTENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        params.x = targetX;
        params.y = targetY;
        // Setting no window animation makes the bubble appear and vanish at once.
        params.windowAnimations = 0;
        try {
            getWindowManager().addView(root, params);
            // Marked attached only after addView succeeds, so removeFloatTipsInner never removes a
            // view that was never added.
            mFloatTipsAttached = true;
        } catch (Exception e) {
            LogUtil.e(TAG, "showFloatTips addView fail: " + e.getMessage());
            mFloatTipsRoot = null;
            mFloatTipsAttached = false;
            return;
        }
        mainHandler.removeCallbacks(mHideFloatTipsRunnable);
        // Any earlier timer is cleared before this one is scheduled, so only the latest duration
        // hides the bubble.
        mainHandler.postDelayed(mHideFloatTipsRunnable, duration);

    }

    private static int dp(float density, float value) {
        // Rounds to the nearest pixel: 2dp at density 2.75 gives 5.5 + 0.5 = 6.0, which truncates
        // to 6.
        return (int) (value * density + 0.5f);
    }

    private void sendMsg(int what, Object obj) {
        // Message.obtain takes a message from the shared pool instead of allocating one.
        Message message = Message.obtain();
        message.what = what;
        message.obj = obj;
        mainHandler.sendMessage(message);
    }
}
