package com.belmeno.mgpa.gradish;

import java.util.HashMap;

/**
 * Up to 12 FPS samples with their averages, joined by "|", labelled with the frame count of the
 * first one.
 */
public class FpsBatch {
    public final HashMap<String, String> data = new HashMap<>();
    private final StringBuilder values = new StringBuilder();
    private final StringBuilder averages = new StringBuilder();
    private int size = 0;

    public FpsBatch(int startFrame) {
        data.put("start_frame", String.valueOf(startFrame));
    }

    public int size() {
        return size;
    }

    public void append(String sample, String average) {
        if (size > 0) {
            values.append('|');
            averages.append('|');
        }
        values.append(sample);
        averages.append(average);
        size++;
        data.put("fps", values.toString());
        data.put("fps_avg", averages.toString());
    }
}
