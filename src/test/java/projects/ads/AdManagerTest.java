package projects.ads;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Ads over the ad SDK stand-in, which serves none. */
@RunWith(RobolectricTestRunner.class)
public class AdManagerTest {
    @Test
    public void theBannerIsAddedAtTheBottomAndRemovedOnClose() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ViewGroup content = activity.findViewById(android.R.id.content);
        AdManager ads = new AdManager();
        ads.onCreate(activity);

        ads.loadAdBanner();
        ads.loadAdInterstitial();
        ads.showAdReward();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, content.getChildCount());
        View banner = content.getChildAt(0);
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertEquals(Gravity.BOTTOM | Gravity.CENTER, ((FrameLayout.LayoutParams) banner.getLayoutParams()).gravity);

        ads.onDestroy();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, content.getChildCount());
    }
}
