// Stand-in for the kuaiyou ad SDK's banner (an ad SDK, not served here). The banner layout is an
// empty frame; each load reports no fill, on the main thread, to the listener set by then.
package com.kuaiyou.open;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import com.kuaiyou.open.interfaces.AdViewBannerListener;

public class BannerManager {
    private FrameLayout layout;
    private AdViewBannerListener listener;
    private boolean showCloseBtn;
    private int refreshTime;

    public void loadBannerAd(Activity activity, String appId, String adId, int bannerSize) {
        if (layout == null) {
            layout = new FrameLayout(activity);
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                if (listener != null) {
                    listener.onAdFailedReceived(AdManager.NO_FILL);
                }
            }
        });
    }

    public void setShowCloseBtn(boolean show) {
        showCloseBtn = show;
    }

    public void setRefreshTime(int seconds) {
        refreshTime = seconds;
    }

    public View getBannerLayout() {
        return layout;
    }

    public void setBannerListener(AdViewBannerListener listener) {
        this.listener = listener;
    }
}
