/*
 * Gives a FrameLayout base class that sends each touch through a StrategyService taken from
 * ServiceManager. The setters fill a shared StrategyParams with the ad response, a rect and the ad
 * view holder. dispatchTouchEvent adds the current event and this layout to that object and hands
 * it to the service. The Result that comes back decides whether the event is dispatched again,
 * passed to the normal FrameLayout handling, or consumed. Helper methods return global visible
 * rects of the ad view and its close view.
 */
package com.ellaza.ads.v.policy;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.ellaza.ads.base.log.Logger;
import com.ellaza.ads.common.AdType;
import com.ellaza.ads.event.MotionEventInfo;
import com.ellaza.ads.helper.TouchEventUtils;
import com.ellaza.ads.service.ServiceManager;
import com.ellaza.ads.service.strategy.StrategyService;
import com.ellaza.ads.service.strategy.TouchEventPolicy;
import com.ellaza.ads.service.strategy.model.AdResponse;

public abstract class StrategyLayout extends FrameLayout {

    /**
     * One object is reused for every event; each dispatch overwrites touchEvent and
     * strategyLayout, while the setters below fill in the other fields.
     */
    public StrategyParams params = new StrategyParams();
    public boolean hasAd = false;
    public boolean enabled = true;
    public boolean dirty = false;
    public boolean closed = false;
    public boolean paused = false;
    public boolean debugMode = false;
    /**
     * Only reset() clears this counter and lastCount in the code here.
     */
    public int eventCount;
    public int lastCount;
    /**
     * When false, dispatchTouchEvent skips the strategy service entirely and behaves like a plain
     * FrameLayout.
     */
    public boolean dispatchEnabled = true;

    public StrategyLayout(Context context) {
        super(context);
    }

    public StrategyLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Clears the counters and the dirty flag only; hasAd, closed, paused and the other flags keep
     * their values.
     */
    public void reset() {
        eventCount = 0;
        lastCount = 0;
        dirty = false;
    }

    public boolean hasDebugView() {
        return (findDebugView() != null);
    }

    /**
     * findViewWithTag checks this view and then its descendants, so the first view tagged "debug"
     * anywhere in the subtree is returned.
     */
    public View findDebugView() {
        return findViewWithTag("debug");
    }

    public int getFinalWidth() {
        return getWidth();
    }

    public int getFinalHeight() {
        return getHeight();
    }

    /**
     * The return value tells the caller whether a debug view existed to redraw.
     */
    public boolean invalidateDebugView() {
        View view = findDebugView();
        if(view != null) {
            view.invalidate();
            return true;
        }
        return false;
    }

    /**
     * Each setter returns this so calls can be chained before touches arrive.
     */
    public StrategyLayout setInfo(AdResponse info) {
        params.adResponse = info;
        return this;
    }

    public StrategyLayout setRect(Rect rect) {
        // Copies the rect, so later changes to the caller's Rect do not reach params.
        params.rect = new Rect(rect);
        return this;
    }

    public StrategyLayout setAdView(AdViewHolder viewHolder) {
        params.adViewHolder = viewHolder;
        return this;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if(!dispatchEnabled) {
            return super.dispatchTouchEvent(event);
        }
        // A new MotionEventInfo is made on every call, including each re-dispatch, and replaces
        // the one held in params.
        MotionEventInfo touchEvent = MotionEventInfo.obtain(event);
        StrategyService controller = (StrategyService) ServiceManager.getService(StrategyService.class);

        params.touchEvent = touchEvent;
        params.strategyLayout = this;
        if(Logger.isDebug && params.adResponse != null) {
            AdType adType = params.adResponse.getAdRequest().getAdType();
            Log.i("TouchEventTrace", "FeedsListFrameLayout2(" + params.adResponse.getAdRequest().getCodeId() + "-" + adType + ")_" + touchEvent.toString());
        }
        Logger.d("STELAYOT", "dispatchTouchEvent enter , action = " + TouchEventUtils.getActionName(touchEvent));
        TouchEventPolicy.Result result = controller.handleTouchEvent(params);
        // Re-dispatching calls this method again with the same MotionEvent, which runs the policy
        // again; the nesting stops only once the policy returns some other result.
        if(TouchEventPolicy.Result.DISPATCH_AGAIN == result) {
            // the strategy asks for the event to be dispatched once more
            return dispatchTouchEvent(event);
        } else if(TouchEventPolicy.Result.CALL_SUPER == result) {
            return super.dispatchTouchEvent(event);
        } else if(TouchEventPolicy.Result.CONSUME == result) {
            return true;
        }
        // Any other result, null included, falls through to the normal FrameLayout handling.
        return super.dispatchTouchEvent(event);
    }

    /**
     * Returns null when the holder has no close view. Otherwise it returns the close view's
     * visible rect in root-view coordinates; the layout's own rect is used only for logging, and
     * the zero offsets leave the rect unchanged.
     */
    public Rect getAdCloseRect(AdViewHolder viewHolder) {
        View view = viewHolder.getCloseView();
        if(view == null) {
            return null;
        }
        Rect strategyLayoutRect = getStrategyGlobalVisibleRect();
        Rect viewVisibleRect = new Rect();
        Point point = new Point();
        view.getGlobalVisibleRect(viewVisibleRect, point);
        Logger.d("STELAYOT", "getAdViewCloseRect enter , viewVisibleRect = " + viewVisibleRect + " , strategyLayoutRect = " + strategyLayoutRect);
        return new Rect(viewVisibleRect.left,
                viewVisibleRect.top + 0,
                viewVisibleRect.right,
                viewVisibleRect.bottom + 0);
    }

    public Rect getStrategyGlobalVisibleRect() {
        Rect result = new Rect();
        this.getGlobalVisibleRect(result);
        return result;
    }

    /**
     * A null holder or a holder with no view gives an empty 0,0,0,0 rect rather than null. The
     * screen location is read only for logging.
     */
    public Rect getAdViewRect(AdViewHolder viewHolder) {
        if(viewHolder != null && viewHolder.getView() != null) {
            Rect strategyLayoutRect = getStrategyGlobalVisibleRect();
            Rect viewVisibleRect = new Rect();
            Point point = new Point();
            viewHolder.getView().getGlobalVisibleRect(viewVisibleRect, point);
            int[] screenPoint = new int[2];
            viewHolder.getView().getLocationOnScreen(screenPoint);
            Logger.d("STELAYOT", "getAdViewRect enter , viewVisibleRect = " + viewVisibleRect + " , strategyLayoutRect = " + strategyLayoutRect + " , screenPoint.x = " + screenPoint[0] + " , screenPoint.y = " + screenPoint[1]);
            return new Rect(viewVisibleRect.left,
                    viewVisibleRect.top - 0,
                    viewVisibleRect.right,
                    viewVisibleRect.bottom - 0);
        }
        return new Rect(0, 0, 0, 0);
    }

    public ViewGroup getStrategyContainer() {
        return this;
    }
}
