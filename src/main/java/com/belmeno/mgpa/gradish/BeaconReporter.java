package com.belmeno.mgpa.gradish;

import com.belmeno.mgpa.report.Reporter;
import com.belmeno.mgpa.report.entity.BeaconEvent;
import com.belmeno.mgpa.toolkit.model.DataRecorder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The SDK's events on their way to Reporter. Events raised before Reporter is initialized wait
 * (up to 100) and go out when onReporterInit is called.
 */
public class BeaconReporter {
    private static final int MAX_PENDING = 100;
    private static final List<Object[]> pending = new ArrayList<>();
    private static final AtomicInteger reportCount = new AtomicInteger(0);

    public static void report(HashMap<String, String> data) {
        report(BeaconEvent.VMP_PRE_DOWNLOAD, data);
    }

    public static void report(BeaconEvent event, HashMap<String, String> data) {
        synchronized (pending) {
            if (!Reporter.hadInit()) {
                if (pending.size() < MAX_PENDING) {
                    pending.add(new Object[]{event, data});
                }
                return;
            }
        }
        reportCount.incrementAndGet();
        Reporter.report(event, data);
    }

    public static void onReporterInit() {
        List<Object[]> events;
        synchronized (pending) {
            events = new ArrayList<>(pending);
            pending.clear();
        }
        for (Object[] event : events) {
            report((BeaconEvent) event[0], (HashMap<String, String>) event[1]);
        }
    }

    public static void reportFpsBatch(HashMap<String, String> batch) {
        HashMap<String, String> data = new HashMap<>(batch);
        data.put("scene_id", DataRecorder.getCurrentSceneId());
        report(BeaconEvent.VMP_FPS, data);
    }

    /**
     * Reports the scene left and how long it lasted, in milliseconds.
     */
    public static void reportSceneSwitch(String newSceneId, String oldSceneId) {
        HashMap<String, String> data = new HashMap<>();
        data.put("scene_id", newSceneId);
        data.put("last_scene_id", oldSceneId);
        data.put("last_scene_duration", String.valueOf(System.currentTimeMillis() - DataRecorder.getSceneStartTime()));
        report(BeaconEvent.VMP_SCENE_SWITCH, data);
    }

    public static void reportVendorData(HashMap<String, String> data) {
        report(BeaconEvent.VMP_VENDOR_DATA, data);
    }

    /**
     * The install's persistent id, made on first use.
     */
    public static String getDeviceId() {
        return DataRecorder.getInstallSign();
    }

    /**
     * How many events this process has handed to Reporter.
     */
    public static String getVmpNumber() {
        return String.valueOf(reportCount.get());
    }
}
