/*
 * Tracks the fold posture of the host's activities and tells one registered listener when it
 * changes. The host calls init first to store the application context and load cloud settings,
 * then forwards activity start, stop and configuration changes. Xiaomi devices read the posture
 * from vendor settings directly unless the cloud settings select the window tracker; Huawei
 * devices always do. Other devices attach a Jetpack WindowManager layout listener to each started
 * activity and detach it at stop. Every path ends in notifyFoldChange, which stores the new state
 * and notifies only when it differs from the last one.
 */
package com.belmeno.mgpa.foldscreen;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.core.util.Consumer;
import androidx.window.java.layout.WindowInfoTrackerCallbackAdapter;
import androidx.window.layout.DisplayFeature;
import androidx.window.layout.FoldingFeature;
import androidx.window.layout.WindowInfoTracker;
import androidx.window.layout.WindowLayoutInfo;

import com.belmeno.mgpa.foldscreen.cloud.FoldScreenCloudData;
import com.belmeno.mgpa.foldscreen.impl.FoldDeviceDetector;
import com.belmeno.mgpa.foldscreen.impl.HuaweiFoldUtil;
import com.belmeno.mgpa.foldscreen.impl.XiaomiFoldUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

public class FoldScreenHelper {
    private static final String TAG = "MGPA-FoldScreen";

    // 未知
    public static final int UNKNOWN = -1;
    // 展开状态(正常状态)
    public static final int STATUS_FLAT = 0;
    // 半折叠状态
    public static final int STATUS_HALF_FOLD = 1;
    // 折叠状态
    public static final int STATUS_FOLD = 2;
    // 注册监听器
    private static OnFoldChangeNotifier mListener;
    // 折叠屏单例
    public static final FoldScreenHelper INSTANCE = new FoldScreenHelper();
    // 折叠状态
    private int mFoldStatus = UNKNOWN;
    /**
     * Set by init. The vendor detectors read it through getAppContext and answer false or -1 while
     * it is null.
     */
    private Context mAppContext = null;
    // Activity实时状态
    private WindowInfoTrackerCallbackAdapter windowInfoTracker;
    // Tracker adapter of each started activity, removed again at its stop
    private final Map<Activity, WindowInfoTrackerCallbackAdapter> mActivityTrackers = new HashMap<>();
    /**
     * One callback instance is registered with every tracker adapter and removed by the same
     * reference in onActivityStop.
     */
    private final LayoutStateChangeCallback layoutStateChangeCallback = new LayoutStateChangeCallback();
    /**
     * Posts layout callbacks to the main thread, so the tracker path updates mFoldStatus and calls
     * the listener there.
     */
    private final MyExecutor mExecutor = new MyExecutor();

    private FoldScreenHelper() {
        // Default Constructor
    }

    public static FoldScreenHelper getInstance() {
        return INSTANCE;
    }

    /**
     * A null context leaves the stored context unchanged, but the cloud data is still loaded.
     */
    public void init(Context context) {
        if (context != null) {
            mAppContext = context.getApplicationContext();
        }
        FoldScreenCloudData.INSTANCE.load();
    }

    public boolean isFoldDevice() {
        return FoldDeviceDetector.isFoldDevice();
    }

    public Context getAppContext() {
        return mAppContext;
    }

    /**
     * 折叠或展开事件时触发
     */
    public void onActivityConfigurationChange(Activity activity, Configuration newConfig) {
        // Only the vendor paths react here. On devices that use the tracker, the layout listener
        // delivers changes itself, so this does nothing.
        try {
            if (XiaomiFoldUtil.isXiaomiDevice() && !FoldScreenCloudData.INSTANCE.getUseWindowInfoTracker()) {
                notifyFoldChange(XiaomiFoldUtil.getXiaomiFoldStatus(activity));
            } else if (HuaweiFoldUtil.isHuaweiDevice()) {
                notifyFoldChange(HuaweiFoldUtil.getHuaweiFoldStatus(activity));
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * On devices that are not handled by a vendor query, each start creates a new tracker adapter;
     * it is kept per activity until that activity's stop, so start and stop must come in pairs.
     */
    public void onActivityStart(Activity activity) {
        try {
            // Xiaomi takes the direct query only when the cloud flag does not ask for the window
            // tracker. Otherwise it falls through to the Huawei check and then to the tracker.
            if (XiaomiFoldUtil.isXiaomiDevice() && !FoldScreenCloudData.INSTANCE.getUseWindowInfoTracker()) {
                // 小米折叠屏直接查询折叠状态
                notifyFoldChange(XiaomiFoldUtil.getXiaomiFoldStatus(activity));
            } else if (HuaweiFoldUtil.isHuaweiDevice()) {
                // 华为折叠屏直接查询折叠状态
                notifyFoldChange(HuaweiFoldUtil.getHuaweiFoldStatus(activity));
            } else {
                // 使用WindowManager监听折叠状态
                windowInfoTracker = new WindowInfoTrackerCallbackAdapter(
                        WindowInfoTracker.Companion.getOrCreate(activity));
                // The callback runs on mExecutor, that is, the main thread. The adapter is also
                // kept in windowInfoTracker, which holds only the most recent one.
                windowInfoTracker.addWindowLayoutInfoListener(activity, mExecutor, layoutStateChangeCallback);
                mActivityTrackers.put(activity, windowInfoTracker);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public void onActivityStop(Activity activity) {
        try {
            // Removing the entry before detaching means a second stop for the same activity does
            // nothing. Activities that took a vendor path were never added.
            WindowInfoTrackerCallbackAdapter tracker = mActivityTrackers.remove(activity);
            if (tracker != null) {
                tracker.removeWindowLayoutInfoListener(layoutStateChangeCallback);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    private void notifyFoldChange(int newFoldState) {
        Log.d(TAG, "notifyFoldChange: new state: " + newFoldState + ", old state: " + mFoldStatus);
        // Equal states, including repeated UNKNOWN, are dropped: reporting 0 and then 0 again
        // notifies once.
        if (newFoldState != mFoldStatus) {
            mFoldStatus = newFoldState;
            if (mListener != null) {
                mListener.onFoldChange(newFoldState);
            }
        }
    }

    public int getFoldStatus() {
        return mFoldStatus;
    }

    public void registerFoldChangeListener(OnFoldChangeNotifier listener) {
        // Only one listener is kept: a new registration replaces the previous one, and passing
        // null silences notifications. mListener is static while the rest of the state belongs to
        // the instance.
        mListener = listener;
    }

    public static class MyExecutor implements Executor {
        Handler mHandler = new Handler(Looper.getMainLooper());

        @Override
        public void execute(Runnable command) {
            mHandler.post(command);
        }
    }

    public class LayoutStateChangeCallback implements Consumer<WindowLayoutInfo> {
        @Override
        public void accept(WindowLayoutInfo layoutInfo) {
            try {
                List<DisplayFeature> displayFeatures = layoutInfo.getDisplayFeatures();
                // Starting from the current state means a folding feature in any state other than
                // FLAT or HALF_OPENED, or a first feature that is not a FoldingFeature, reports
                // the existing status and triggers no notification.
                int newFoldState = mFoldStatus;
                if (displayFeatures.isEmpty()) {
                    // No display feature at all is read as folded.
                    newFoldState = STATUS_FOLD;
                } else {
                    DisplayFeature displayFeature = displayFeatures.get(0);
                    if (displayFeature instanceof FoldingFeature) {
                        FoldingFeature foldState = (FoldingFeature) displayFeature;
                        // Compares the state's string form, so FLAT maps to STATUS_FLAT and
                        // HALF_OPENED to STATUS_HALF_FOLD.
                        final String state = ((FoldingFeature) foldState).getState().toString();
                        if ("FLAT".equals(state)) {
                            newFoldState = STATUS_FLAT;
                        } else if ("HALF_OPENED".equals(state)) {
                            newFoldState = STATUS_HALF_FOLD;
                        }
                    }
                }
                notifyFoldChange(newFoldState);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }
}
