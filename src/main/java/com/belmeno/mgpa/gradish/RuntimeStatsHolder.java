/*
 * Static holder of a start timestamp and four sample lists, of which only the start time is
 * readable from outside, through getStartTime.
 */
package com.belmeno.mgpa.gradish;

import java.util.ArrayList;

public abstract class RuntimeStatsHolder {
    private static long startTimeMs;
    private static ArrayList latencySamples = new ArrayList();
    private static ArrayList frameSamples = new ArrayList();
    private static ArrayList cpuSamples = new ArrayList();
    private static ArrayList gpuSamples = new ArrayList();

    /**
     * Returns 0 until startTimeMs is assigned, because a static long defaults to zero.
     */
    public static long getStartTime() {
        return startTimeMs;
    }
}
