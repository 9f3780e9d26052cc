package com.rallaria.pandora.srp.util.clock;

import android.os.Handler;
import android.os.Looper;

/**
 * Periodic clock on the main thread: after delay ms, then every period ms, calls the listener until
 * it returns false or the clock is cancelled.
 */
public class SimpleClock extends Clock implements Runnable {
    private static final Handler sHandler = new Handler(Looper.getMainLooper());
    private final int mPeriod;
    private final OnClockListener mListener;
    private volatile boolean mCanceled;

    private SimpleClock(int period, OnClockListener listener) {
        mPeriod = period;
        mListener = listener;
    }

    public static SimpleClock set(int periodMs, int delay, OnClockListener listener) {
        SimpleClock clock = new SimpleClock(periodMs, listener);
        sHandler.postDelayed(clock, delay);
        return clock;
    }

    public static void cancel(SimpleClock clock) {
        if (clock != null) {
            clock.cancel();
        }
    }

    @Override
    public void run() {
        if (mCanceled) {
            return;
        }
        if (mListener.onClockArrived(this) && !mCanceled) {
            sHandler.postDelayed(this, mPeriod);
        } else {
            mCanceled = true;
        }
    }

    @Override
    public void cancel() {
        mCanceled = true;
        sHandler.removeCallbacks(this);
    }

    @Override
    public boolean isCanceled() {
        return mCanceled;
    }
}
