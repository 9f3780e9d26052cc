package com.ellaza.ads.v.policy;

import android.graphics.Rect;

import com.ellaza.ads.event.MotionEventInfo;
import com.ellaza.ads.service.strategy.model.AdResponse;

/**
 * What a StrategyLayout hands the strategy service with each touch.
 */
public class StrategyParams {
    public AdResponse adResponse;
    public Rect rect;
    public AdViewHolder adViewHolder;
    public MotionEventInfo touchEvent;
    public StrategyLayout strategyLayout;
}
