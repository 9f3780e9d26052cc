// Stand-in for the kuaiyou ad SDK's interstitial listener (an ad SDK, not served here).
package com.kuaiyou.open.interfaces;

public interface AdViewInstlListener {
    void onAdReady();

    void onAdReceived();

    void onAdFailedReceived(String message);

    void onAdClicked();

    void onAdDisplayed();

    void onAdClosed();
}
