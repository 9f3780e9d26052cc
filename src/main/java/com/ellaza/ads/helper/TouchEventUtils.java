package com.ellaza.ads.helper;

import android.view.MotionEvent;

import com.ellaza.ads.event.MotionEventInfo;

public class TouchEventUtils {

    /**
     * The action's name, such as ACTION_DOWN.
     */
    public static String getActionName(MotionEventInfo event) {
        return MotionEvent.actionToString(event.action);
    }
}
