package com.alletia.meemo.utils.net;

import com.alletia.common.log.TLog;

import org.chromium.net.NetworkQualityRttListener;

import java.util.concurrent.Executor;

/** Logs each RTT sample the Cronet network-quality estimator reports. */
public class RttListener extends NetworkQualityRttListener {
    public RttListener(Executor executor) {
        super(executor);
    }

    @Override
    public void onRttObservation(int rttMs, long whenMs, int source) {
        TLog.d("CronetInit", "rtt:" + rttMs + "ms source:" + source + " at:" + whenMs);
    }
}
