// Stand-in for the kuaiyou ad SDK's banner listener (an ad SDK, not served here).
package com.kuaiyou.open.interfaces;

public interface AdViewBannerListener {
    void onAdReceived();

    void onAdFailedReceived(String message);

    void onAdClicked();

    void onAdDisplayed();

    void onAdClosed();
}
