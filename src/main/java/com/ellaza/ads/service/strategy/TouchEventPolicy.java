package com.ellaza.ads.service.strategy;

import com.ellaza.ads.v.policy.StrategyParams;

/**
 * Decides what happens to a touch on an ad layout.
 */
public interface TouchEventPolicy {

    enum Result {
        /** Dispatch the event to the layout once more. */
        DISPATCH_AGAIN,
        /** Dispatch it the normal way, to the layout's children. */
        CALL_SUPER,
        /** Take the event without passing it on. */
        CONSUME
    }

    Result handleTouchEvent(StrategyParams params);
}
