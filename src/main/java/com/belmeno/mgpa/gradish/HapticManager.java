/*
 * A single process-wide manager decides which haptic player plays vibration patterns, based on
 * device support and two config flags read from DataRecorder. initPlayers must run before anything
 * else, because until a player is chosen every play and stop call does nothing and getPlayingState
 * returns 0. playPattern parses a JSON description and hands it to playJson or playFile. playFile
 * reads the file's text and passes it to playJson, which clamps the parameters before calling the
 * current player. selectPlayer can later switch the current player among those initPlayers
 * created.
 */
package com.belmeno.mgpa.gradish;

import com.belmeno.mgpa.toolkit.model.DataRecorder;
import com.belmeno.mgpa.toolkit.util.AppUtil;
import com.belmeno.mgpa.toolkit.util.FileUtil;
import com.belmeno.mgpa.toolkit.util.LogUtil;

import org.json.JSONException;
import org.json.JSONObject;

public final class HapticManager {
    /**
     * The field is volatile so that the double-checked locking in getInstance hands other threads
     * a fully constructed object.
     */
    private static volatile HapticManager instance = null;
    private HapticPlayer standardPlayer = null;
    private HapticPlayer androidPlayer = null;
    /**
     * Every play and stop call uses this player; while it is null, playback is silently disabled.
     */
    private HapticPlayer currentPlayer = null;

    private HapticManager() {
    }

    public static HapticManager getInstance() {
        // The check outside the lock skips locking once the instance exists, and the check inside
        // stops two threads from both constructing one.
        if (instance == null) {
            synchronized (HapticManager.class) {
                if (instance == null) {
                    instance = new HapticManager();
                }
            }
        }
        return instance;
    }

    // Player type 2 is the standard haptic player, type 1 the android one.
    public synchronized void initPlayers() {
        // With type 2 supported both players are built and the common flag wins over the android
        // flag, otherwise only the android player is built; if no flag is on, currentPlayer is
        // left as it was, null on a first call.
        if (HapticPlayer.isSupported(2)) {
            LogUtil.debug("this device support standard haptic player!");
            this.standardPlayer = HapticPlayer.create(AppUtil.getAppContext(), 2);
            this.androidPlayer = HapticPlayer.create(AppUtil.getAppContext(), 1);
            if (DataRecorder.isCommonHapticFuncOpen()) {
                LogUtil.debug("cloud config enforce using standard haptic player first!");
                this.currentPlayer = this.standardPlayer;
                return;
            } else if (DataRecorder.isAndroidHapticOpen()) {
                LogUtil.debug("cloud config enforce using android haptic player first!");
                this.currentPlayer = this.androidPlayer;
                return;
            }
        } else {
            LogUtil.debug("this device don't support standard haptic player!");
            this.androidPlayer = HapticPlayer.create(AppUtil.getAppContext(), 1);
            if (DataRecorder.isAndroidHapticOpen()) {
                LogUtil.debug("cloud config enable using android haptic player!");
                this.currentPlayer = this.androidPlayer;
                return;
            }
        }
        // This is reached only when no flag chose a player, on either branch.
        LogUtil.print("haptic feature is not open in cloud config, ple call the team if need!");
    }

    public void stop() {
        HapticPlayer hapticPlayer = this.currentPlayer;
        if (hapticPlayer != null) {
            hapticPlayer.stop();
        }
    }

    public int getStandardState() {
        // Only device support is reported, with no config check: 1 if type 2 is supported, 3 if
        // only type 1 is, otherwise 0.
        if (HapticPlayer.isSupported(2)) {
            return 1;
        }
        if (HapticPlayer.isSupported(1)) {
            return 3;
        }
        return 0;
    }

    public int getAndroidState() {
        // The result is 1 only when the common flag is on and type 2 is supported; otherwise the
        // android flag decides. For example, with the common flag on but type 2 unsupported, and
        // with the android flag on and type 1 supported, the result is 3.
        if (!DataRecorder.isCommonHapticFuncOpen() || !HapticPlayer.isSupported(2)) {
            if (!DataRecorder.isAndroidHapticOpen()) {
                return 0;
            }
            if (HapticPlayer.isSupported(1)) {
                return 3;
            }
            return -1;
        }
        return 1;
    }

    public int getPlayingState() {
        HapticPlayer hapticPlayer = this.currentPlayer;
        if (hapticPlayer != null) {
            // With a player present, the result is 1 while it plays and -1 while it is idle.
            return hapticPlayer.isPlaying() ? 1 : -1;
        }
        return 0;
    }

    public void playJsonDefault(String json) {
        playJson(json, 1, 50, 255);
    }

    // Clamps loop to at least 1, interval to at least 50 and amplitude into 1..255.
    public void playJson(String json, int loop, int interval, int amplitude) {
        int clampedLoop = loop < 1 ? 1 : loop;
        int clampedInterval = interval < 50 ? 50 : interval;
        // An out-of-range amplitude becomes 255 instead of the nearest bound, so both 0 and 300
        // play at 255; a loop of 0 becomes 1 and an interval of 20 becomes 50.
        int clampedAmplitude = (amplitude <= 0 || amplitude > 255) ? 255 : amplitude;
        HapticPlayer hapticPlayer = this.currentPlayer;
        if (hapticPlayer != null) {
            hapticPlayer.play(json, clampedLoop, clampedInterval, clampedAmplitude);
        }
    }

    public void playFileDefault(String path) {
        playFile(path, 1, 50, 255);
    }

    public void selectPlayer(boolean useAndroidPlayer) {
        // When true, the method switches only if the android player exists and otherwise keeps the
        // current one; when false, it prefers the standard player and falls back to the android
        // one, leaving currentPlayer unchanged if neither exists.
        if (useAndroidPlayer) {
            HapticPlayer hapticPlayer = this.androidPlayer;
            if (hapticPlayer != null) {
                this.currentPlayer = hapticPlayer;
                return;
            } else {
                LogUtil.debug("android haptic player is null! maybe cloud config is not open!");
                return;
            }
        }
        HapticPlayer standard = this.standardPlayer;
        if (standard != null) {
            this.currentPlayer = standard;
            return;
        }
        HapticPlayer fallback = this.androidPlayer;
        if (fallback != null) {
            this.currentPlayer = fallback;
        }
    }

    public void playFile(String path, int loop, int interval, int amplitude) {
        // Checking for a player first avoids reading the file when nothing could play it; read or
        // play failures are logged, not thrown.
        if (this.currentPlayer != null) {
            try {
                playJson(FileUtil.readFile(path), loop, interval, amplitude);
            } catch (Exception e) {
                LogUtil.error("HapticPlay: play file exception, ple check!", e);
            }
        }
    }

    public void playPattern(String patternJson) {
        if (this.currentPlayer != null) {
            try {
                JSONObject pattern = new JSONObject(patternJson);
                // Missing keys default to the same values as the default methods, and all values
                // still pass through playJson's clamping.
                int loop = pattern.optInt("loop", 1);
                int amplitude = pattern.optInt("amplitude", 255);
                int interval = pattern.optInt("interval", 50);
                // "json" takes precedence when both keys are present; with neither key, nothing
                // plays.
                if (pattern.has("json")) {
                    playJson(pattern.getString("json"), loop, interval, amplitude);
                } else if (pattern.has("path")) {
                    playFile(pattern.getString("path"), loop, interval, amplitude);
                }
            } catch (JSONException e) {
                LogUtil.error("playPattern: value parse to json exception, ple check!", e);
            } catch (Exception e2) {
                LogUtil.error("playPattern: run exception, ple check!", e2);
            }
        }
    }
}
