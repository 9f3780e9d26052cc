package com.belmeno.mgpa.gradish;

/**
 * Notes when the game last sent FPS samples.
 */
public class FpsMonitor {
    private static final FpsMonitor instance = new FpsMonitor();
    private volatile long lastRefreshTime = 0;

    public static FpsMonitor getInstance() {
        return instance;
    }

    public void refresh() {
        lastRefreshTime = System.currentTimeMillis();
    }
}
