package com.ellaza.ads.event;

import android.view.MotionEvent;

/**
 * A copy of what a strategy needs from a MotionEvent, kept after the event is recycled.
 */
public class MotionEventInfo {

    public final int action;
    public final float x;
    public final float y;
    public final long eventTime;

    private MotionEventInfo(int action, float x, float y, long eventTime) {
        this.action = action;
        this.x = x;
        this.y = y;
        this.eventTime = eventTime;
    }

    public static MotionEventInfo obtain(MotionEvent event) {
        return new MotionEventInfo(event.getActionMasked(), event.getRawX(), event.getRawY(), event.getEventTime());
    }

    @Override
    public String toString() {
        return "MotionEventInfo{action=" + MotionEvent.actionToString(action) + ", x=" + x + ", y=" + y + ", time=" + eventTime + "}";
    }
}
