// Stand-in for the kuaiyou ad SDK's interstitial (an ad SDK, not served here). Each load reports
// no fill, on the main thread, to the listener set by then; there is never an ad to show.
package com.kuaiyou.open;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.kuaiyou.open.interfaces.AdViewInstlListener;

public class InstlManager {
    private AdViewInstlListener listener;

    public void loadInstlAd(Activity activity, String appId, String adId, boolean autoClose) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                if (listener != null) {
                    listener.onAdFailedReceived(AdManager.NO_FILL);
                }
            }
        });
    }

    public void setInstlListener(AdViewInstlListener listener) {
        this.listener = listener;
    }

    public void showInstl(Activity activity) {
    }
}
