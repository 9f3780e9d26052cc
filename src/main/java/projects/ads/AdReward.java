/*
 * Wraps a rewarded video ad using the same three-state flag as the interstitial: 0 idle, 1 load
 * requested, 2 ready. Unlike the interstitial, each load creates a new VideoManager and replaces
 * the previous one. It also passes the activity's current orientation to the SDK. show plays the
 * video only in state 2 and otherwise starts a load, and closing the video starts the next load.
 */
package projects.ads;

import android.app.Activity;
import android.content.res.Configuration;

import com.kuaiyou.open.VideoManager;
import com.kuaiyou.open.interfaces.AdViewVideoListener;

public class AdReward {

    private static final String TAG = "AdReward";

    private VideoManager myRewardedAd = null;

    private Activity myActivity = null;

    /**
     * Follows the same states as the interstitial flag; only onVideoReady sets 2.
     */
    private int myIsAdRewardLoaded = 0;
    private String myAppId = null;
    private String myAdId = null;
    private boolean myIsLoaded = false;


    private int score = 1;
    private final int defaultScore = 10;

    public AdReward()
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

                        // A fresh SDK instance is created on every load, so any earlier instance
                        // and its listener are dropped.
                        myRewardedAd = com.kuaiyou.open.AdManager.createVideoAd();
                        myIsAdRewardLoaded = 1;

                        // video
                        myRewardedAd.loadVideoAd (myActivity, myAppId, myAdId);

                        // 横竖屏
                        myRewardedAd.setVideoOrientation (getScreenOrientation());

                        // callback
                        myRewardedAd.setVideoListener(new AdViewVideoListener() {
                            @Override
                            public void onReceivedVideo() {
                                // Receiving the video resets the state to 0, as a failure does, so
                                // show will not play until onVideoReady fires.
                                myIsAdRewardLoaded = 0;
                            }

                            @Override
                            public void onFailedReceivedVideo(String message) {
                                myIsAdRewardLoaded = 0;
                            }


                            @Override
                            public void onVideoReady() {
                                myIsAdRewardLoaded = 2;
                            }

                            @Override
                            public void onVideoStartPlayed() {
                            }


                            @Override
                            public void onVideoFinished() {
                            }

                            @Override
                            public void onVideoClosed() {
                                // Closing the video starts a new load right away, which replaces
                                // the SDK instance.
                                load();
                            }

                            @Override
                            public void onPlayedError(String info) {
                            }

                            @Override
                            public void onVideoClicked() {

                            }

                            @Override
                            public void onRewarded(String name) {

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
                        // When the video is not ready this starts a load instead, and the caller
                        // must call show again later.
                        if( myRewardedAd != null && myIsAdRewardLoaded == 2 )
                        {
                            myRewardedAd.playVideo (myActivity);
                        } else {
                            load();
                        }
                    }
                }
        );
    }

    // get current screen orientation, landscape or portrait
    private int getScreenOrientation(){
        // Maps the configuration for the SDK: ORIENTATION_LANDSCAPE gives 0, and portrait or an
        // undefined orientation gives 1.
        int orientation = 1;
        boolean isLandscape = myActivity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        if (isLandscape) {
            orientation = 0;
        } else {
            orientation = 1;
        }
        return  orientation;
    }
}
