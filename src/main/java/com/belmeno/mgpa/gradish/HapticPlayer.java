package com.belmeno.mgpa.gradish;

import android.content.Context;
import android.os.Build;
import android.os.SystemClock;
import android.os.VibrationEffect;
import android.os.Vibrator;

import com.belmeno.mgpa.toolkit.util.AppUtil;
import com.belmeno.mgpa.toolkit.util.LogUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Plays haptic patterns on the phone's vibrator. Type 1 (android) needs a vibrator; type 2
 * (standard) also needs amplitude control (API 26+).
 * <p>
 * Pattern JSON: {"Pattern":[{"Event":{"Type":"continuous"|"transient","RelativeTime":ms,
 * "Duration":ms,"Parameters":{"Intensity":0-100}}}, ...]}; a transient event lasts 20 ms. The
 * pattern is played loop times, interval ms apart, its intensities scaled by amplitude (1-255).
 */
public class HapticPlayer {
    private static final int TRANSIENT_MS = 20;
    private final Vibrator vibrator;
    private volatile long playEndTime = 0;

    private HapticPlayer(Vibrator vibrator) {
        this.vibrator = vibrator;
    }

    private static Vibrator vibrator(Context context) {
        return context == null ? null : (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
    }

    public static boolean isSupported(int type) {
        Vibrator vibrator = vibrator(AppUtil.getAppContext());
        if (vibrator == null || !vibrator.hasVibrator()) {
            return false;
        }
        if (type == 2) {
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && vibrator.hasAmplitudeControl();
        }
        return type == 1;
    }

    public static HapticPlayer create(Context context, int type) {
        return new HapticPlayer(vibrator(context));
    }

    /**
     * A pattern that is not valid JSON is logged and not played.
     */
    public void play(String json, int loop, int interval, int amplitude) {
        if (vibrator == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        try {
            playPattern(new JSONObject(json).getJSONArray("Pattern"), loop, interval, amplitude);
        } catch (JSONException e) {
            LogUtil.error("haptic pattern is not valid.", e);
        }
    }

    private void playPattern(JSONArray pattern, int loop, int interval, int amplitude) throws JSONException {
        List<Long> timings = new ArrayList<>();
        List<Integer> amplitudes = new ArrayList<>();
        for (int l = 0; l < loop; l++) {
            long cursor = 0;
            if (l > 0) {
                add(timings, amplitudes, interval, 0);
            }
            for (int i = 0; i < pattern.length(); i++) {
                JSONObject event = pattern.getJSONObject(i).getJSONObject("Event");
                long start = event.optLong("RelativeTime", cursor);
                long duration = "transient".equals(event.optString("Type")) ? TRANSIENT_MS : event.optLong("Duration", TRANSIENT_MS);
                int intensity = event.optJSONObject("Parameters") == null ? 100 : event.getJSONObject("Parameters").optInt("Intensity", 100);
                add(timings, amplitudes, Math.max(0, start - cursor), 0);
                add(timings, amplitudes, duration, Math.max(1, Math.min(255, intensity * amplitude / 100)));
                cursor = Math.max(cursor, start) + duration;
            }
        }
        long[] t = new long[timings.size()];
        int[] a = new int[amplitudes.size()];
        long total = 0;
        for (int i = 0; i < t.length; i++) {
            t[i] = timings.get(i);
            a[i] = amplitudes.get(i);
            total += t[i];
        }
        if (t.length == 0) {
            return;
        }
        vibrator.vibrate(VibrationEffect.createWaveform(t, a, -1));
        playEndTime = SystemClock.uptimeMillis() + total;
    }

    private static void add(List<Long> timings, List<Integer> amplitudes, long ms, int amplitude) {
        timings.add(ms);
        amplitudes.add(amplitude);
    }

    public boolean isPlaying() {
        return SystemClock.uptimeMillis() < playEndTime;
    }

    public void stop() {
        if (vibrator != null) {
            vibrator.cancel();
        }
        playEndTime = 0;
    }
}
