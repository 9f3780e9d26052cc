package com.ellaza.ads.v.policy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.ellaza.ads.common.AdType;
import com.ellaza.ads.service.strategy.model.AdRequest;
import com.ellaza.ads.service.strategy.model.AdResponse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StrategyLayoutTest {
    @Test
    public void touchesReachTheAdUntilItIsClosed() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        StrategyLayout layout = new StrategyLayout(activity) {
        };
        final int[] touches = {0};
        View ad = new View(activity) {
            @Override
            public boolean onTouchEvent(MotionEvent event) {
                touches[0]++;
                return true;
            }
        };
        layout.addView(ad);
        layout.layout(0, 0, 100, 100);
        ad.layout(0, 0, 100, 100);
        layout.setInfo(new AdResponse(new AdRequest(AdType.FEED, "code-1"))).setAdView(new AdViewHolder(ad, null));
        layout.hasAd = true;
        long now = SystemClock.uptimeMillis();

        assertTrue(layout.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 50, 50, 0)));
        assertEquals(1, touches[0]);
        layout.closed = true;
        assertTrue(layout.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 50, 50, 0)));
        assertEquals(1, touches[0]);
        assertEquals(2, layout.eventCount);
    }
}
