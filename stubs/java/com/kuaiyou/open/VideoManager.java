// Stand-in for the kuaiyou ad SDK's reward video (an ad SDK, not served here). Each load reports
// no fill, on the main thread, to the listener set by then; there is never a video to play.
package com.kuaiyou.open;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.kuaiyou.open.interfaces.AdViewVideoListener;

public class VideoManager {
    private AdViewVideoListener listener;
    private int orientation;

    public void loadVideoAd(Activity activity, String appId, String adId) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                if (listener != null) {
                    listener.onFailedReceivedVideo(AdManager.NO_FILL);
                }
            }
        });
    }

    public void setVideoOrientation(int orientation) {
        this.orientation = orientation;
    }

    public void setVideoListener(AdViewVideoListener listener) {
        this.listener = listener;
    }

    public void playVideo(Activity activity) {
    }
}
