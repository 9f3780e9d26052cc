package com.ellaza.ads.service.strategy;

import com.ellaza.ads.base.log.Logger;
import com.ellaza.ads.v.policy.StrategyLayout;
import com.ellaza.ads.v.policy.StrategyParams;

/**
 * The touch strategy of ad layouts. Every touch is counted. Touches reach the ad as usual while
 * the layout shows an ad; once the ad is closed or paused they are taken, so nothing under it is
 * clicked; a disabled layout or one without an ad passes them on.
 */
public class StrategyService implements TouchEventPolicy {

    @Override
    public Result handleTouchEvent(StrategyParams params) {
        StrategyLayout layout = params.strategyLayout;
        layout.eventCount++;
        Result result;
        if (!layout.enabled || !layout.hasAd) {
            result = Result.CALL_SUPER;
        } else if (layout.closed || layout.paused) {
            result = Result.CONSUME;
        } else {
            result = Result.CALL_SUPER;
        }
        Logger.d("STRATEGY", "handleTouchEvent " + params.touchEvent + " -> " + result);
        return result;
    }
}
