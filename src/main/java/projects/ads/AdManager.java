/*
 * Creates and owns one banner, one interstitial and one reward wrapper for an activity. onCreate
 * reads the app id and the three unit ids from string resources and hands them to the wrappers.
 * The public methods only forward to those wrappers, so onCreate must run first; before it, each
 * wrapper field is null and every forwarding call throws.
 */
package projects.ads;

import android.app.Activity;
import android.content.res.Resources;

import com.brataza.cad.R;

public class AdManager {
    private static final String TAG = "AdManager";

    private Activity myActivity;

    // app key
    private String myAppId = null;

    // ad unit ids
    private String myAdBannerId = null;
    private String myAdInterstitialId = null;
    private String myAdRewardId = null;

    // ad instance
    private AdInterstitial myAdInterstitial = null;
    private AdReward myAdReward = null;
    private AdBanner myAdBanner = null;

    public AdManager() {

    }

    public void onCreate(Activity theActivity) {
        myActivity = theActivity;

        // Every wrapper gets the same app id but its own unit id; the interstitial uses the image
        // unit resource.
        Resources myResources = theActivity.getResources();
        myAppId = myResources.getString(R.string.ad_app_id);
        myAdBannerId = myResources.getString(R.string.ad_banner_id);
        myAdInterstitialId = myResources.getString(R.string.ad_interstitial_image_id);
        myAdRewardId = myResources.getString(R.string.ad_reward_id);

        // The wrappers are built here, so this is the point from which the forwarding methods
        // below can be used.
        myAdInterstitial = new AdInterstitial();
        myAdInterstitial.onCreate( myActivity, myAppId, myAdInterstitialId );

        myAdReward = new AdReward();
        myAdReward.onCreate( myActivity, myAppId, myAdRewardId );

        myAdBanner = new AdBanner();
        myAdBanner.onCreate( myActivity, myAppId, myAdBannerId );
    }

    public void loadAds()
    {
    }


//////////////////////////////////////////////////////////////////////////////////////////////////
    public void loadAdBanner()
    {
        myAdBanner.load();
    }

    public void closeAdBanner() {
        myAdBanner.close();
    }

//////////////////////////////////////////////////////////////////////////////////////////////////
    public void loadAdInterstitial() {
        myAdInterstitial.load();
    }

    /**
     * Shows the interstitial if it is ready, and otherwise starts a load for it.
     */
    public void showAdInterstitial() {
        myAdInterstitial.show();
    }

////////////////////////////////////////////////////////////////////////////////////////////////////
    public void loadAdReward() {
        myAdReward.load();
    }

    public void showAdReward() {
        myAdReward.show();
    }

//////////////////////////////////////////////////////////////////////////////////////////////
    public void onDestroy() {
        myAdBanner.close();
    }
}
