/*
 * Consumes game-reported values by key: string values are stored in DataRecorder, with scene
 * changes also driving FPS upload, and float arrays for the FPS key are grouped into batches of
 * twelve samples, each stored with its average formatted to two decimals. Full batches wait in
 * memory until a scene change or the 360-sample limit calls flushBatches, which reports them
 * through BeaconReporter and resets the counters.
 */
package com.belmeno.mgpa.gradish;

import com.belmeno.mgpa.toolkit.constant.KogKey;
import com.belmeno.mgpa.toolkit.constant.SceneID;
import com.belmeno.mgpa.toolkit.model.DataRecorder;
import com.belmeno.mgpa.toolkit.util.ArrayUtil;
import com.belmeno.mgpa.toolkit.util.LogUtil;

import java.util.ArrayList;
import java.util.Locale;

/**
 * 数据处理类
 */
public class DataDealer extends SceneTrackerBase {
    private static final String TAG = SdkConstants.NAME;

    private int frameCount = 0;
    private ArrayList<FpsBatch> batches = new ArrayList<FpsBatch>();
    //当前的batch
    private FpsBatch currentBatch = null;

    /**
     * 处理字符串类型数据
     */
    @Override
    public void handleStringData(int key, String value) {
        KogKey eventKey = KogKey.getByKey(key);

        switch (eventKey) {
            case SCENE:
                try {
                    // A null value makes this string switch throw; the catch absorbs it, so the
                    // scene is still recorded below.
                    switch (value) {
                        case "5":
                            flushBatches();
                            break;
                        case "4":
                            // This runs before setCurrentSceneId, so it sees the scene being left:
                            // value "4" flushes only when leaving the playing scene.
                            if (DataRecorder.currentSceneId.compareTo(SceneID.PLAYING.getSceneID()) == 0) {
                                flushBatches();
                            }
                            break;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    LogUtil.d(TAG, "DataDealer:dealData: exception.");
                }

                onSceneChanged(value);
                DataRecorder.setCurrentSceneId(value);
                DataRecorder.saveDataInMap(key, value);
                break;
            case CPU_LEVEL:
            case GPU_LEVEL:
                // A level is stored with a command id taken from the runtime start time, written
                // before the level itself.
                DataRecorder.saveDataInMap(KogKey.COMMOND_ID.getKey(), String.valueOf(RuntimeStatsHolder.getStartTime()));
                DataRecorder.saveDataInMap(key, value);
                break;
            default:
                DataRecorder.saveDataInMap(key, value);
                break;
        }
    }

    /**
     * 处理float数组类型数据，按批缓存fps
     */
    @Override
    public void handleFloatData(int key, float[] value) {
        try {
            if (key == KogKey.FPS.getKey()) {
                // After 360 counted samples, thirty full batches of twelve, the next sample
                // flushes them and restarts the count at 1; in scene "7" such samples are dropped
                // uncounted until another flush resets the count.
                if (frameCount >= 360) {
                    String sceneId = DataRecorder.currentSceneId;
                    switch (sceneId) {
                        case "7":
                            return;
                        default:
                            flushBatches();
                    }
                }
                frameCount++;

                if (currentBatch == null) {
                    // The batch starts from the running count, e.g. 1 for the first batch and 13
                    // for the second.
                    currentBatch = new FpsBatch(frameCount);
                }

                if (currentBatch.size() < 12) {
                    String timeValue = String.format(Locale.ENGLISH, "%.2f", average(value));
                    currentBatch.append(ArrayUtil.floatArrayToString(value, "_"), timeValue);
                }

                // A full batch is queued and the next one opens with the next sample; a partial
                // batch is dropped by flushBatches.
                if (currentBatch.size() >= 12) {
                    batches.add(currentBatch);
                    currentBatch = null;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.d(TAG, "DataDealer:dealData: exception2.");
        }
    }

    // 上报已缓存的batch并重置计数
    private void flushBatches() {
        for (FpsBatch batch : batches) {
            BeaconReporter.reportFpsBatch(batch.data);
        }
        batches.clear();
        currentBatch = null;
        frameCount = 0;
    }
}
