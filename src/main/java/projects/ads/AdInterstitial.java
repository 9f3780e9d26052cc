/*
 * Wraps one interstitial ad with a three-state flag. 0 means idle, 1 means a load was requested,
 * and 2 means the ad reported it is ready. show plays the ad only in state 2; in any other state
 * it starts a load instead, so the caller has to call show again later. When the ad is closed,
 * load runs again so the next one is fetched ahead of time. onCreate must be called before load or
 * show.
 */
package projects.ads;

import android.app.Activity;

import com.kuaiyou.open.InstlManager;
import com.kuaiyou.open.interfaces.AdViewInstlListener;

public class AdInterstitial {

    static private final String TAG = "AdInterstitial";

    private InstlManager myIinterstitialAd = null;
    /**
     * 0 = idle or no usable ad, 1 = load requested, 2 = ready to show; the value is whatever the
     * last callback set.
     */
    private int myIsAdInterstitialLoaded = 0;

    private Activity myActivity = null;
    private String myAdId = null;
    private String myAppId = null;
    private boolean myIsLoaded = false;

    public AdInterstitial()
    {
    }

    public void onCreate(Activity theActivity, String theAppId, String theAdId) {
        myActivity = theActivity;
        myAppId = theAppId;
        myAdId = theAdId;
	}

    public void load() {
		myActivity.runOnUiThread(
                new Runnable() {
                    public void run() {
                        // The SDK instance is created once and reused for every later load.
                        if( myIinterstitialAd == null ){
                            myIinterstitialAd = com.kuaiyou.open.AdManager.createInstlAd();
                        }

                        myIsAdInterstitialLoaded = 1;
                        myIinterstitialAd.loadInstlAd (myActivity, myAppId, myAdId, true);
                        // A new listener is attached after each load request and replaces the
                        // previous one.
                        myIinterstitialAd.setInstlListener(new AdViewInstlListener() {

                            @Override
                            public void onAdReady() {
                                myIsAdInterstitialLoaded = 2;
                            }

                            @Override
                            public void onAdReceived() {
                                // Receiving an ad, like failing, sets the state back to 0, so only
                                // onAdReady makes show play the ad.
                                myIsAdInterstitialLoaded = 0;
                            }

                            @Override
                            public void onAdFailedReceived(String message) {
                                myIsAdInterstitialLoaded = 0;
                            }

                            @Override
                            public void onAdClicked() {
                            }

                            @Override
                            public void onAdDisplayed() {

                            }

                            @Override
                            public void onAdClosed() {
                                // Reloads as soon as the ad closes, so a later show can find state
                                // 2.
                                load();
                            }

                        });
                    }
                }
        );
    }

    public void show() {
		myActivity.runOnUiThread(
                new Runnable() {
                    public void run() {
                        // If the ad is not ready, this call shows nothing; it only starts a load.
                        if( myIinterstitialAd != null && myIsAdInterstitialLoaded == 2 ){
                            myIinterstitialAd.showInstl(myActivity);
                        } else {
                            load();
                        }
                    }
                }
        );
	}

}
