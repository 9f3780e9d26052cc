/*
 * Drives the views of a floating record panel: it binds them once the panel's view exists,
 * switches their look between idle, recording, encoding and preview, and times the recording.
 * While the panel's status is RECORDING, a one-second SimpleClock writes the elapsed time into the
 * status text. A second clock switches a warning message in and out of that text, sharing the
 * volatile mIsWarn flag with the first. Pause and resume move mStartTime forward so paused time is
 * left out. Clicks on the record layout go to the listener or SrpUIController depending on the
 * panel status. onViewCreated must run before the methods that touch views, since initView sets
 * those fields.
 */
package com.rallaria.pandora.srp.ui.dialog;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Point;
import android.graphics.PointF;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rallaria.pandora.srp.cache.DefaultSettings;
import com.rallaria.pandora.srp.cache.UserSettings;
import com.rallaria.pandora.srp.ui.SrpUIController;
import com.rallaria.pandora.srp.ui.component.ProgressWheel;
import com.rallaria.pandora.srp.ui.component.RoundProgressView;
import com.rallaria.pandora.srp.util.DateUtil;
import com.rallaria.pandora.srp.util.FloatPanelUtil;
import com.rallaria.pandora.srp.util.ResUtil;
import com.rallaria.pandora.srp.util.SRCommon;
import com.rallaria.pandora.srp.util.clock.Clock;
import com.rallaria.pandora.srp.util.clock.OnClockListener;
import com.rallaria.pandora.srp.util.clock.SimpleClock;

/*
 * UI functions of session record dialog
 */
public class RecordDialogUI implements View.OnClickListener{
    private String TAG = "PSR RecordDialogUI";

    /**
     * Two seconds in milliseconds, given to DefaultSettings.getFreeRecordMinDuration in the
     * constructor.
     */
    private static final int DEFAULT_MIN_DURATION = 2 * 1000;

    private Context mContext;

    private TextView mTxtStatus;
    private RecordDialog mFloatPanel;
    private ImageView mStartIcon;
    private ImageView mRedDotIcon;
    private RoundProgressView mRoundProgressView;
    private ProgressWheel mProgressWheel;
    private ObjectAnimator mAlphaAnimator;

    private SimpleClock mClock;
    private RecordStatusDialogListener mListener;

    /**
     * Written by updateWarningStatus and the warning clock, read by the recording clock; volatile
     * so a write made in one clock callback is seen in the other whatever thread each runs on.
     */
    private volatile boolean mIsWarn = false;
    /**
     * Warning clock ticks since the last updateWarningStatus call, which resets it to 0.
     */
    private int mWarnTimeCount = 0;
    private SimpleClock mWarnClock;
    private String mWarnMessage;

    /**
     * Elapsed recording milliseconds from the latest recording tick, returned by
     * getRecordInterval.
     */
    private long mInterval = 0;
    /**
     * Wall-clock milliseconds when recording started, pushed forward by each pause in
     * updateResumeStatus.
     */
    public long mStartTime;
    private long mLastClickTime = -1;
    /**
     * Set once initView has bound the views; setInitRecordView does nothing before that.
     */
    private boolean mIsInit = false;
    private int mMinDuration = 0;
    /**
     * Makes setStartRecordView apply its look once, until setInitRecordView clears it.
     */
    private boolean isStartRecordView = false;
    private String mFilePath;
    private RelativeLayout mRecordLayout;
    /**
     * -1 when not paused, otherwise the wall-clock time the current pause began.
     */
    private long mPauseTimePoint = -1;

    public RecordDialogUI(RecordDialog floatPanel, Context context, RecordStatusDialogListener listener) {
        mContext = context;
        mFloatPanel = floatPanel;
        mListener = listener;

        mMinDuration = DefaultSettings.getInstance().getFreeRecordMinDuration(DEFAULT_MIN_DURATION);
    }

    /**
     * Finds each view by resource name through ResUtil, registers this object as the record
     * layout's click listener, then applies the saved size scale.
     */
    private void initView(View v) {
        mRecordLayout = (RelativeLayout) v.findViewById(ResUtil.getId(mContext, "record_layout"));
        mRecordLayout.setOnClickListener(this);

        mProgressWheel = (ProgressWheel) v.findViewById(ResUtil.getId(mContext, "pb_progress"));
        mStartIcon = (ImageView) v.findViewById(ResUtil.getId(mContext, "img_record_start"));
        mRedDotIcon = (ImageView) v.findViewById(ResUtil.getId(mContext, "red_dot"));
        mRoundProgressView = (RoundProgressView) v.findViewById(ResUtil.getId(mContext, "record_encoding_progress_bar"));
        mTxtStatus = (TextView) v.findViewById(ResUtil.getId(mContext, "txt_status"));

        mIsInit = true;

        float scaleWidth = UserSettings.getFloat(UserSettings.KEY_SCALE_RECORD_DIALOG_X, 1F);
        float scaleHeight = UserSettings.getFloat(UserSettings.KEY_SCALE_RECORD_DIALOG_Y, 1F);
        // Scaling only happens when both factors differ from 1, so changing just one leaves the
        // layout unscaled; with 1.5 and 1.5, a 200-pixel width becomes 300.
        if (scaleWidth != 1F && scaleHeight != 1F) {
            ViewGroup.LayoutParams params = mRecordLayout.getLayoutParams();
            params.width = (int) (params.width * scaleWidth);
            params.height = (int) (params.height * scaleHeight);
            mRecordLayout.setLayoutParams(params);
            FloatPanelUtil.scaleAllChildren(mRecordLayout, scaleWidth, scaleHeight);
            mRecordLayout.requestLayout();
            mRecordLayout.invalidate();
        }
    }

    /**
     * A resource id of 0 clears the left compound drawable, so false removes the red dot beside
     * the status text.
     */
    private void setRecordStatusViewRedDot(boolean show) {
        int resId = 0;
        if (show) {
            resId = ResUtil.getDrawableId(mContext,"psr_reddot_bg");
        }

        mTxtStatus.setCompoundDrawablesWithIntrinsicBounds(resId, 0, 0, 0);
    }

    /**
     * Makes the start icon blink by fading its alpha from 1.0 to 0.2 over 1.2 seconds and back,
     * repeating until stopAnimation.
     */
    private void startAnimation() {
        mAlphaAnimator = ObjectAnimator.ofFloat(mStartIcon, "alpha", 1.0f, 0.2f);
        mAlphaAnimator.setDuration(1200);
        mAlphaAnimator.setRepeatCount(ValueAnimator.INFINITE);
        mAlphaAnimator.setRepeatMode(ValueAnimator.REVERSE);
        mAlphaAnimator.start();
    }

    /**
     * The repeat count is set to zero before cancel and end so the animator does not run again,
     * and the alpha is then forced to 1 so the icon is not left faded.
     */
    private void stopAnimation() {
        if (mAlphaAnimator != null) {
            mAlphaAnimator.setRepeatCount(0);
            mAlphaAnimator.cancel();
            mAlphaAnimator.end();
            mStartIcon.setAlpha(1f);
        }
    }

    private void stopTimer() {
        if (mClock != null) {
            SimpleClock.cancel(mClock);
        }
    }

    /**
     * Writes the panel window's x and y. A saved last position wins when neither coordinate is -1.
     * Otherwise each component of defaultScreenPos is read as follows: negative pins the panel to
     * the left or bottom edge, 0 to 1 is a fraction of the screen with the panel centred on it,
     * and above 1 is a pixel offset. The container must already be measured, because an unmeasured
     * view reports size 0.
     */
    protected void initPosition(PointF defaultScreenPos, Point lastPosition) {
        float scaleX = defaultScreenPos.x;
        float scaleY = defaultScreenPos.y;

        WindowManager windowManager = (WindowManager) mContext.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);

        WindowManager.LayoutParams lp = mFloatPanel.getAttributes();
        DisplayMetrics metrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(metrics);

        if (lastPosition.x != -1 && lastPosition.y != -1) {

            if (lastPosition.equals(0, 0)) {
                lp.x = 0;
                lp.y = 0;
                return;
            }
            lp.x = lastPosition.x;
            lp.y = lastPosition.y;
            return;
        }

        if (scaleX < 0) {
            lp.x = 0;
        } else if (scaleX <= 1) {
            // Example: x 0.5 on a 1080-pixel-wide screen with a 200-pixel container gives 540 -
            // 100 = 440; a result below 0 is clamped to 0.
            lp.x = (int) ((scaleX * metrics.widthPixels) - mFloatPanel.getViewContainer().getMeasuredWidth() / 2);
            if (lp.x < 0) {
                lp.x = 0;
            }
        } else {
            lp.x = (int) scaleX;
        }
        if (scaleY < 0) {
            // A negative y puts the panel flush against the bottom of the screen.
            lp.y = metrics.heightPixels - mFloatPanel.getViewContainer().getMeasuredHeight();
            return;
        } else if (scaleY <= 1) {
            lp.y = (int) ((scaleY * metrics.heightPixels) - mFloatPanel.getViewContainer().getMeasuredHeight() / 2);
            if (lp.y < 0) {
                lp.y = 0;
            }
        } else {
            lp.y = (int) scaleY;
        }

        return;
    }

    @Override
    public void onClick(final View v) {
        // The view is disabled for 500 ms so rapid repeated taps are dropped.
        v.setEnabled(false);
        v.postDelayed(new Runnable() {
            @Override
            public void run() {
                v.setEnabled(true);
            }
        }, 500);

        int id = ResUtil.getId(mContext, "record_layout");
        if (v.getId() == id) {
            // PREVIEW hands the path saved by startPreview to the listener. INIT either starts
            // manual marking or swaps this dialog for the expand dialog. RECORDING stops the timer
            // and the blink before notifying the listener, so no later tick rewrites the text.
            switch (mFloatPanel.getStatus()) {
                case PREVIEW:
                    if (mListener != null) {
                        mListener.onPreviewBtnClick(mFilePath);
                    }

                    break;
                case INIT:
                    // In manual mark mode, marking starts only when SrpUIController reports enough
                    // free disk space; otherwise a tip is shown, and the dialog stays open in both
                    // cases.
                    if (SrpUIController.getInstance().isManualMarkMode()) {
                        if (!SrpUIController.getInstance().isFreeDiskSpaceEnough()) {
                            SrpUIController.getInstance().showFloatTips(
                                    ResUtil.getString(mContext, "psr_manual_tips_space_not_enough"));
                        } else {
                            SrpUIController.getInstance().onManualMarkStart(mContext);
                            mFloatPanel.dispatchManualMarkStart();
                        }

                        return;
                    }

                    SrpUIController.getInstance().dismissRecordDialog();
                    SrpUIController.getInstance().showExpandDialog(mContext);

                    break;
                case RECORDING:

                    SimpleClock.cancel(mClock);
                    stopAnimation();

                    if (mListener != null) {
                        mListener.onStopRecordBtnClick();
                    }
                    break;

                default:
                    break;
            }
        }
    }

    public void onDestroy() {
        if (mWarnClock != null) {
            mWarnClock.cancel();
        }
    }

    public void onViewCreated(View v) {
        initView(v);
    }

    /**
     * Restores the idle look: transparent background, progress wheel and front icon shown, status
     * text hidden, blink stopped. It clears isStartRecordView so the next setStartRecordView
     * applies again.
     */
    public void setInitRecordView() {
        if (!mIsInit) {
            return;
        }
        isStartRecordView = false;
        mRecordLayout.setBackgroundResource(android.R.color.transparent);
        mProgressWheel.setVisibility(View.VISIBLE);
        mStartIcon.setImageResource(ResUtil.getDrawableId(mContext, "psr_ic_record_front"));
        mStartIcon.setVisibility(View.VISIBLE);

        mRedDotIcon.setVisibility(View.GONE);
        mRoundProgressView.setVisibility(View.GONE);

        setRecordStatusViewRedDot(false);
        mTxtStatus.setText(ResUtil.getString(mContext, "psr_record_warn_finish"));
        mTxtStatus.setVisibility(View.GONE);

        stopAnimation();
    }

    /**
     * Switches to the recording look; the status text starts empty until the first clock tick
     * fills it.
     */
    public void setStartRecordView() {
        if (isStartRecordView) {
            return;
        }
        isStartRecordView = true;

        mRecordLayout.setBackgroundResource(ResUtil.getDrawableId(mContext, "psr_recording_background"));
        mProgressWheel.setVisibility(View.GONE);
        mStartIcon.setImageResource(ResUtil.getDrawableId(mContext, "psr_ic_recording"));
        mRedDotIcon.setVisibility(View.GONE);
        mRoundProgressView.setVisibility(View.GONE);
        setRecordStatusViewRedDot(true);
        mTxtStatus.setText("");
        mTxtStatus.setVisibility(View.VISIBLE);
    }

    /**
     * Stops the timer, hides both icons and shows the encoding text without the red dot.
     */
    public void updateEncodingStatus() {
        stopTimer();
        mRoundProgressView.setVisibility(View.GONE);
        mStartIcon.setVisibility(View.GONE);
        updateStartRecordStatusView(ResUtil.getString(mContext, "psr_encoding_tips"), false);
    }

    /**
     * After 100 ms it clicks the record layout itself. The click acts on whatever status the panel
     * has at that moment, so under PREVIEW it passes mFilePath to the listener. It also disables
     * the layout for 500 ms.
     */
    public void updatePreviewStatus() {
        stopTimer();
        mRoundProgressView.setVisibility(View.GONE);
        mStartIcon.setVisibility(View.VISIBLE);
        SRCommon.mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                onClick(mRecordLayout);
            }
        }, 100);
    }

    /**
     * Progress of 360 or more hides the wheel; smaller values show it at that progress.
     */
    public void updateProgressWheel(int progress) {
        if (mProgressWheel != null) {
            if (progress >= 360) {
                mProgressWheel.setVisibility(View.GONE);
            } else {
                mProgressWheel.setVisibility(View.VISIBLE);
                mProgressWheel.setProgress(progress);
            }
        }
    }

    /**
     * Only the first call of a pause records the time, so repeated calls keep the earliest point.
     */
    public void updatePauseStatus() {
        if (mPauseTimePoint == -1) {
            mPauseTimePoint = System.currentTimeMillis();
        }
    }

    /**
     * Example: start 10000, pause at 15000, resume at 18000 gives a start of 13000, so at 20000
     * the elapsed time is 7000 (5000 before the pause plus 2000 after).
     */
    public void updateResumeStatus() {
        if (mPauseTimePoint != -1) {
            long nowTime = System.currentTimeMillis();
            mStartTime += nowTime - mPauseTimePoint;
            mPauseTimePoint = -1;
        }
    }

    /**
     * Clears any warning, restarts the start time and installs a new one-second clock. That
     * clock's callback returns false once the panel leaves RECORDING and true otherwise.
     */
    public void updateRecordingStatus() {
        mRoundProgressView.setVisibility(View.GONE);
        mStartIcon.setVisibility(View.VISIBLE);
        stopTimer();
        if (mWarnClock != null) {
            mWarnClock.cancel();
        }
        mIsWarn = false;
        mStartTime = System.currentTimeMillis();
        mClock = SimpleClock.set(1000, 0, new OnClockListener() {

            @Override
            public boolean onClockArrived(Clock clock) {

                if (mFloatPanel.getStatus() != RecordDialog.Status.RECORDING) {
                    return false;
                }
                String time;
                // While a warning is active, the message replaces the elapsed time in the status
                // text.
                if (mIsWarn && mWarnMessage != null) {
                    time = mWarnMessage;
                } else {
                    mInterval = System.currentTimeMillis() - mStartTime;
                    // Example: 65000 ms becomes 65 whole seconds before DateUtil formats it.
                    time = DateUtil.getVideoRecordDuration((int) (mInterval / 1000));
                }

                final String finalTime = time;
                SRCommon.runOnMain(new Runnable() {
                    @Override
                    public void run() {
                        // The status is checked again on the main thread because it can change
                        // between the tick and the posted run.
                        if (mFloatPanel.getStatus() == RecordDialog.Status.RECORDING) {
                            updateStartRecordStatusView(finalTime, true);
                        }
                    }
                });

                return true;
            }
        });

        startAnimation();
    }

    /**
     * mIsWarn is set at once, so the next recording tick shows the message. Each second the
     * warning clock then sets it only on ticks whose count is a multiple of lengthShort; with 3,
     * ticks 0, 3 and 6 show the message and the rest show the time. lengthShort must not be 0,
     * since % by zero throws ArithmeticException.
     */
    public void updateWarningStatus(String message, final int lengthShort) {
        mWarnMessage = message;
        mWarnTimeCount = 0;
        mIsWarn = true;

        // The previous warning clock is cancelled so two clocks never toggle mIsWarn at once.
        if (mWarnClock != null && !mWarnClock.isCanceled()) {
            mWarnClock.cancel();
        }

        mStartIcon.setImageResource(ResUtil.getDrawableId(mContext, "psr_ic_recording_no_enough"));

        mWarnClock = SimpleClock.set(1000, 0, new OnClockListener() {

            @Override
            public boolean onClockArrived(Clock clock) {
                mIsWarn = mWarnTimeCount % lengthShort == 0;
                mWarnTimeCount++;
                return true;
            }
        });
    }

    public void updateInitRecordStatusView(boolean visible) {
        if (mTxtStatus != null) {
            mTxtStatus.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Always makes the status text visible; an empty string leaves the old text and the red dot
     * unchanged.
     */
    private void updateStartRecordStatusView(String str, boolean showRedDot) {
        updateInitRecordStatusView(true);

        if (TextUtils.isEmpty(str)) {
            return;
        }

        mTxtStatus.setText(str);
        setRecordStatusViewRedDot(showRedDot);
    }

    /**
     * Stores the path that a later PREVIEW click passes to the listener.
     */
    public void startPreview(String filePath) {
        mFilePath = filePath;
        mFloatPanel.updateStatus(RecordDialog.Status.PREVIEW);

    }

    /**
     * Holds the last tick's value, so it can lag by up to a second and keeps the previous
     * recording's value until the new clock's first tick.
     */
    public long getRecordInterval() {
        return mInterval;
    }

    public void updateRedDot(boolean visible) {
        if (mRedDotIcon != null) {
            mRedDotIcon.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    public TextView getStatusView() {
        return mTxtStatus;
    }

    public interface RecordStatusDialogListener {
        void onStopRecordBtnClick();

        void onPreviewBtnClick(String filePath);
    }
}
