/*
 * Wraps one banner ad from the SDK for an activity. onCreate stores the activity and ids, and it
 * must be called before load or close because both post work to that activity. load creates the
 * banner once, places it at the bottom of the activity's content view and makes it visible. close
 * removes it and drops the reference, so the next load builds a new banner. Tapping the banner's
 * own close button triggers close through the listener.
 */
package projects.ads;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.kuaiyou.open.BannerManager;
import com.kuaiyou.open.interfaces.AdViewBannerListener;

public class AdBanner {
    private static final String TAG = "AdBanner";

    private Activity myActivity = null;
    private BannerManager myAdBanner = null;
    private String myAppId = null;
    private String myAdId = null;

    public AdBanner()
    {
    }

    public void onCreate(Activity theActivity, String theAppId, String theAdId) {
        myActivity = theActivity;
        myAppId = theAppId;
        myAdId = theAdId;
    }

    public void load() {
        // Creating and attaching views must happen on the UI thread, so the whole body is posted
        // there.
        myActivity.runOnUiThread(
            new Runnable() {
                public void run() {
                    // A banner that already exists is reused; only the visibility call at the end
                    // runs for it.
                    if( myAdBanner == null ){
                        ViewGroup contentView = (ViewGroup)myActivity.findViewById(android.R.id.content);
                        myAdBanner = com.kuaiyou.open.AdManager.createBannerAd();
                        myAdBanner.loadBannerAd (myActivity, myAppId ,myAdId,5);

                        // 显示关闭按钮
                        myAdBanner.setShowCloseBtn(true);
                        myAdBanner.setRefreshTime(15);

                        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
                        params.gravity = Gravity.BOTTOM | Gravity.CENTER;

                        myAdBanner.getBannerLayout().setLayoutParams(params);

                        // add to content ( Activity instance has a FrameLayout as supper view by default )
                        contentView.addView( myAdBanner.getBannerLayout() );

                        // callback
                        myAdBanner.setBannerListener(new AdViewBannerListener() {
                            @Override
                            public void onAdReceived() {
                            }

                            @Override
                            public void onAdFailedReceived(String message) {

                            }

                            @Override
                            public void onAdClicked() {

                            }

                            @Override
                            public void onAdDisplayed() {

                            }

                            @Override
                            public void onAdClosed() {
                                // Closing removes the view and clears the reference, so a later
                                // load creates and attaches a fresh banner.
                                close();
                            }
                        });
                    }

                    // Runs for both new and reused banners, so calling load again shows a banner
                    // that was hidden.
                    myAdBanner.getBannerLayout().setVisibility(View.VISIBLE);
                }
            }
        );
    }

    public void close() {
        myActivity.runOnUiThread(
            new Runnable() {
                public void run() {
                    if ( myAdBanner == null ) return;

                    ViewGroup parent = (ViewGroup)myActivity.findViewById(android.R.id.content);
                    // Removing the match shifts the later children down, but the banner cannot
                    // match twice, so nothing is skipped.
                    for( int i = 0; i < parent.getChildCount(); ++i )
                    {
                        if( parent.getChildAt(i) == myAdBanner.getBannerLayout() )
                            parent.removeView( myAdBanner.getBannerLayout() );
                    }

                    // Clearing the reference makes a second close a no-op and forces load to build
                    // a new banner.
                    myAdBanner = null;
                }
            }
        );
    }
}
