// Stand-in for the kuaiyou ad SDK's reward-video listener (an ad SDK, not served here).
package com.kuaiyou.open.interfaces;

public interface AdViewVideoListener {
    void onReceivedVideo();

    void onFailedReceivedVideo(String message);

    void onVideoReady();

    void onVideoStartPlayed();

    void onVideoFinished();

    void onVideoClosed();

    void onPlayedError(String info);

    void onVideoClicked();

    void onRewarded(String name);
}
