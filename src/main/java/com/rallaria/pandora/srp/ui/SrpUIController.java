/*
 * Process-wide controller for the recorder's floating UI: it owns the record dialog, the expand
 * dialog and a debug console, and passes the recorder manager to each dialog when that dialog is
 * created. The update and position methods act only on dialogs that exist, so calling them with
 * nothing shown does nothing. It also holds the manual-mark state. enterManualMarkMode arms the
 * mode, and onManualMarkStart marks and shows the recording dialog. A later stop-button click then
 * goes through completeManualMarkIfNeeded, which shows a tip, resets the dialog and notifies it
 * instead of stopping the recorder.
 */
package com.rallaria.pandora.srp.ui;

import android.content.Context;
import android.graphics.PointF;
import android.os.Handler;
import android.os.Looper;

import com.rallaria.pandora.nsr.IRecorderProtocol;
import com.rallaria.pandora.srp.RecorderTypeMgr;
import com.rallaria.pandora.srp.cache.UserSettings;
import com.rallaria.pandora.srp.ui.component.FloatPanel;
import com.rallaria.pandora.srp.ui.console.ConsoleContainer;
import com.rallaria.pandora.srp.ui.dialog.ExpandDialog;
import com.rallaria.pandora.srp.ui.dialog.RecordDialog;
import com.rallaria.pandora.srp.ui.dialog.RecordDialogUI;
import com.rallaria.pandora.srp.util.RecordControllerActivity;
import com.rallaria.pandora.srp.util.ResUtil;
import com.rallaria.pandora.srp.util.SRCommon;
import com.rallaria.pandora.srp.util.log.LogUtil;

import java.io.File;

public class SrpUIController {
    private static final String TAG = "PSR SrpUIManager";

    private static volatile SrpUIController sInstance;
    /**
     * Static and volatile so every caller sees the manager last set by SetRecordManager. Dialogs
     * receive it only when they are created, so a dialog made before that call keeps the earlier
     * value.
     */
    private static volatile IRecorderProtocol mRecorderMgr;
    private Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Copied into each newly created expand dialog to set the visibility of its UI control
     * buttons; dismissExpandDialog resets it to true.
     */
    private boolean mIsControlUI = true;
    private volatile boolean mIsManualMarkMode = false; // 是否处于手动打点模式
    private volatile boolean mIsMarking = false; // 当前是否正在标记中

    private SrpUIController() {
    }

    public static SrpUIController getInstance() {
        if (sInstance == null) {
            synchronized (SrpUIController.class) {
                if (sInstance == null) {
                    sInstance = new SrpUIController();
                }
            }
        }
        return sInstance;
    }

    /**
     * Besides storing the manager, this shows the debug console when pixrecord_debug.cfg exists
     * under the game activity's external cache directory. getExternalCacheDir can return null when
     * storage is unavailable; the resulting exception is caught and only logged.
     */
    public void SetRecordManager(IRecorderProtocol recordManager) {
        mRecorderMgr = recordManager;

        try {
            Context context = SRCommon.getGameActivity();
            if (context != null) {
                String configPath = context.getExternalCacheDir().getAbsolutePath()
                        + "/GameJoyRecorder/pixrecord_debug.cfg";
                File file = new File(configPath);
                if (file.exists()) {
                    getInstance().showConsole(context);
                }
            }
        } catch (Exception e) {
            LogUtil.e(TAG, "e : " + e.getMessage());
        }


    }

    /**
     * With no manager set this reports enough space, so callers are not blocked.
     */
    public boolean isFreeDiskSpaceEnough() {
        if (mRecorderMgr == null) {
            return true;
        }
        return mRecorderMgr.isFreeDiskSpaceEnough();
    }

    private ExpandDialog mExpandDialog = null;
    private RecordDialog mRecordDialog = null;

    private ConsoleContainer mConsoleContainer = null;


    /**
     * A dialog that is finishing counts as not shown.
     */
    public boolean isShowed() {
        if (mRecordDialog != null && !mRecordDialog.isFinishing()) {
            return true;
        }

        if (mExpandDialog != null && !mExpandDialog.isFinishing()) {
            return true;
        }
        return false;
    }

    /**
     * Prefers the record dialog over the expand dialog. Returns (-1, -1) when neither is live, the
     * same values the two-argument showRecordDialog passes to mean no saved position.
     */
    public PointF getRecorderCurPosition() {
        if (mRecordDialog != null && !mRecordDialog.isFinishing()) {
            return mRecordDialog.getCurCenterPositionPercent();
        } else if (mExpandDialog != null && !mExpandDialog.isFinishing()) {
            return mExpandDialog.getCurCenterPositionPercent();
        } else {
            return new PointF(-1, -1);
        }
    }

    /**
     * Set by lockManualRecorderDialog so that repeated lock calls do nothing;
     * unLockManualRecorderDialog clears it and unlocks every live dialog.
     */
    private boolean isLockPosition = false;

    public void unLockManualRecorderDialog() {
        isLockPosition = false;
        if (mRecordDialog != null && !mRecordDialog.isFinishing()) {
            mRecordDialog.unLockMove();
        }
        if (mExpandDialog != null && !mExpandDialog.isFinishing()) {
            mExpandDialog.unLockMove();
        }
    }

    public void lockManualRecorderDialog() {
        if (!isLockPosition) {
            isLockPosition = true;
            if (mRecordDialog != null && !mRecordDialog.isFinishing()) {
                mRecordDialog.lockMove();
            }
            if (mExpandDialog != null && !mExpandDialog.isFinishing()) {
                mExpandDialog.lockMove();
            }
        }
    }

    /**
     * Coordinates are fractions in the range 0 to 1 inclusive. For example, (0.5, 1.2) is logged
     * and ignored, while (0.5, 1.0) moves every live dialog.
     */
    public void setRecorderPosition(float curX, float curY) {
        if (curX < 0 || curX > 1 || curY < 0 || curY > 1) {
            LogUtil.e(TAG, "out of range, x : " + curX + ",y : " + curY);
            return;
        }
        if (mRecordDialog != null && !mRecordDialog.isFinishing()) {
            mRecordDialog.setPosition(curX, curY);
        }
        if (mExpandDialog != null && !mExpandDialog.isFinishing()) {
            mExpandDialog.setPosition(curX, curY);
        }
    }

    /**
     * A live dialog is simply shown again; otherwise a new one is built with the current control
     * flag and recorder manager.
     */
    public void showExpandDialog(Context context) {
        if (mExpandDialog != null && !mExpandDialog.isFinishing()) {
            mExpandDialog.show();
        } else {
            mExpandDialog = new ExpandDialog(context);
            mExpandDialog.setUIBtnControlVisibility(mIsControlUI);
            mExpandDialog.setRecordManager(mRecorderMgr);
            mExpandDialog.show();
        }
    }

    public void showConsole(Context context) {
        // Creates and shows the console only once; later calls are ignored until dismissConsole
        // clears the reference.
        if (mConsoleContainer == null) {
            mConsoleContainer = new ConsoleContainer(context);
            mConsoleContainer.show(context);
        }
    }

    public void dismissConsole() {
        if (mConsoleContainer != null) {
            mConsoleContainer.finish();
            mConsoleContainer = null;
        }
    }

    public void setUIControlStatus(boolean status) {
        mIsControlUI = status;
    }

    public boolean getUIControlStatus() {
        return mIsControlUI;
    }

    public boolean dismissExpandDialog() {
        // Resets the control flag even when no dialog exists; the return value tells whether a
        // dialog was finished.
        mIsControlUI = true;
        if (mExpandDialog != null) {
            mExpandDialog.finish();
            mExpandDialog = null;
            return true;
        }
        return false;
    }


    public RecordDialog getRecordDialog() {
        return mRecordDialog;
    }

    public boolean dismissRecordDialog() {
        if (mRecordDialog != null) {
            mRecordDialog.finish();
            mRecordDialog = null;
            return true;
        } else {
            // Reached only when no record dialog exists, so with both dialogs open one call closes
            // just the record dialog.
            return dismissExpandDialog();
        }
    }

    public void showRecordDialog(final Context context, final boolean type) {
        showRecordDialog(context, type, -1, -1);
    }

    public void showRecordDialog(final Context context, final boolean type, float lastX, float lastY) {
        // When no live dialog exists, the context must be non-null, because checkRecordDialog
        // creates nothing for a null context and mRecordDialog would stay null. A negative lastX
        // or lastY keeps the dialog's current position.
        if (mRecordDialog == null || mRecordDialog.isFinishing()) {
            checkRecordDialog(context);
        }
        mRecordDialog.setShowType(type);
        mRecordDialog.show();
        mRecordDialog.initRecord();
        if (lastX >= 0 && lastY >= 0) {
            mRecordDialog.setPosition(lastX, lastY);
        }
    }

    /**
     * Like showRecordDialog, this replaces a dialog that is finishing.
     */
    public void showRecordDialogForRecording(final Context context) {
        // checkRecordDialog keeps a live dialog, so a dialog that is already open switches
        // straight to recording.
        checkRecordDialog(context);
        mRecordDialog.show();
        mRecordDialog.startRecord();
    }

    public void showRecordDialogForEncoding() {
        // Does nothing before a record dialog exists.
        if (mRecordDialog != null) {
            mRecordDialog.startEncoding();
        }
    }

    public void showRecordDialogForPreview(final String filepath) {
        if (mRecordDialog != null) {
            mRecordDialog.startPreview(filepath);
        }
    }

    public void showFloatTips(String message, int duration) {
    }

    public void showFloatTips(String message) {
        // Passes 3000 as the default duration.
        showFloatTips(message, 3000);
    }

    public void updateRecordRedDot(boolean hasRedDot) {
        if (mRecordDialog != null) {
            mRecordDialog.updateRedDot(hasRedDot);
        }
        if (mExpandDialog != null) {
            mExpandDialog.updateRedDot(hasRedDot);
        }
    }

    public void updateRecordDialogResume() {
        if (mRecordDialog != null) {
            mRecordDialog.updateResumeStatus();
        }
    }

    public void updateRecordDialogPause() {
        if (mRecordDialog != null) {
            mRecordDialog.updatePauseStatus();
        }
    }

    public void updateRecordDialogWarn(String text, int type) {
        if (mRecordDialog != null) {
            mRecordDialog.updateWarningStatus(text, type);
        }
    }

    /**
     * 校验RecordDialog
     *
     * @return 是否生成了新的RecordDialog
     */
    private boolean checkRecordDialog(final Context context) {
        // A null reference or a finishing dialog triggers creation.
        if (mRecordDialog == null || mRecordDialog.isFinishing()) {
            // With a null context nothing is created and false is returned, leaving mRecordDialog
            // unchanged.
            if (context != null) {
                mRecordDialog = new RecordDialog(context, new RecordDialogUI.RecordStatusDialogListener() {

                    @Override
                    public void onPreviewBtnClick(String filepath) {
                        // Reopens the dialog through showRecordDialog with type false, using the
                        // captured context.
                        showRecordDialog(context, false);
                    }

                    @Override
                    public void onStopRecordBtnClick() {
                        // In manual-mark mode the stop button ends the current mark rather than
                        // the recording; if no mark is running, the click does nothing.
                        if (mIsManualMarkMode) {
                            completeManualMarkIfNeeded(context);
                            return;
                        }
                        
                        // Setting KEY_ACTIVITY_LAYER_SUPPORT sends the stop through
                        // RecordControllerActivity with code 103. Otherwise the recorder is stopped
                        // directly with reason TYPE_STOP_REASON_DEFAULT.
                        if (UserSettings.getBoolean(UserSettings.KEY_ACTIVITY_LAYER_SUPPORT, false)) {
                            RecordControllerActivity.recordHandler(103, context);
                        } else {
                            mRecorderMgr.stopRecord(RecorderTypeMgr.TYPE_STOP_REASON_DEFAULT);
                        }
                        // Both stop paths then switch the dialog to its encoding state.
                        SrpUIController.getInstance().showRecordDialogForEncoding();
                    }
                });
                // The dialog receives the manager as it is now; a later SetRecordManager call does
                // not reach it.
                mRecordDialog.setRecordManager(mRecorderMgr);
                return true;
            }
        }
        return false;
    }


    public void forceEndManualMark() {
    }

    public void stopManualMark(Context context) {
    }

    /**
     * 检查并完成自由打点模式
     *
     * @param context 上下文
     */
    private void completeManualMarkIfNeeded(Context context) {
        if (!mIsManualMarkMode || !mIsMarking) {
            return;
        }
        // Captured before onManualMarkEnd runs, because the showRecordDialog call inside it may
        // replace a finishing mRecordDialog; this way the end notice goes to the dialog that ran
        // the mark.
        RecordDialog dialog = mRecordDialog;
        if (dialog != null) {
            // The threshold is 3000 ms: an elapsed 2500 shows the too-short tip, while 3000 shows
            // the saved tip. The mark ends in both cases.
            if (dialog.getManualMarkElapsedMs() < 3000) {
                showFloatTips(ResUtil.getString(context, "psr_manual_tips_record_too_short"));
            } else {
                showFloatTips(ResUtil.getString(context, "psr_manual_mark_saved"));
            }
        }
        onManualMarkEnd(context);
        if (dialog != null) {
            dialog.dispatchManualMarkEnd();
        }
    }

    /**
     * 是否处于手动打点模式
     */
    public boolean isManualMarkMode() {
        return mIsManualMarkMode;
    }

    /**
     * 当前是否处于手动标记中
     */
    public boolean isManualMarking() {
        // True only when both flags are set; exitManualMarkMode clears both, and
        // enterManualMarkMode starts with marking off.
        return mIsManualMarkMode && mIsMarking;
    }

    /**
     * 开启手动标记模式
     */
    public void enterManualMarkMode() {
        mIsManualMarkMode = true;
        mIsMarking = false;
        LogUtil.i(TAG, "enterManualMarkMode");
    }

    /**
     * 退出手动标记模式
     */
    public void exitManualMarkMode() {
        mIsManualMarkMode = false;
        mIsMarking = false;
    }

    /**
     * 进入手动标记中
     */
    public void onManualMarkStart(Context context) {
        // The flag is set before the dialog is shown, so isManualMarking already returns true
        // while the dialog switches to recording.
        mIsMarking = true;
        showRecordDialogForRecording(context);
    }

    /**
     * 标记结束后重置状态
     */
    public void onManualMarkEnd(Context context) {
        // Clears marking but leaves the mode on, then returns the dialog to show type false, ready
        // for the next mark.
        mIsMarking = false;
        showRecordDialog(context, false);
    }

}
