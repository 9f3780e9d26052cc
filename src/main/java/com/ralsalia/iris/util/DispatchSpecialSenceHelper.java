package com.ralsalia.iris.util;

import android.os.Handler;
import android.os.Looper;

/**
 * Special scenes on the Iris chip: while an app of the special HDR list (a video app) is in the
 * foreground and the wallpaper is hidden, the enhanced HDR S-curve is on. Commands run on the
 * looper given.
 */
public class DispatchSpecialSenceHelper {
    private final Handler mHandler;
    private String mCurrentPkg;

    public DispatchSpecialSenceHelper(Looper looper) {
        mHandler = new Handler(looper);
    }

    public void onDispatchUidForeGround(final String pkg, String cls, int uid) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mCurrentPkg = pkg;
                IrisCmdUtil.getInstance().enhanceHdrScurve(IrisAppListManager.inSpecialSenceHdrEnhance(pkg));
            }
        });
    }

    public void onWallpaperVisableReceiver(final boolean visible) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                IrisCmdUtil.getInstance().enhanceHdrScurve(!visible && IrisAppListManager.inSpecialSenceHdrEnhance(mCurrentPkg));
            }
        });
    }

    public void onDestory() {
        mHandler.removeCallbacksAndMessages(null);
    }
}
