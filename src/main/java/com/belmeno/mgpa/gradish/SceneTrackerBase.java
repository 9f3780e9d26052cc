/*
 * Base for scene trackers, which take keyed string and float data through the two abstract
 * handlers. It also supplies a helper that reports scene switches against DataRecorder's current
 * scene and a float averaging helper.
 */
package com.belmeno.mgpa.gradish;

import com.belmeno.mgpa.toolkit.model.DataRecorder;

public abstract class SceneTrackerBase {
    private static final String logTag = SdkConstants.NAME;

    /**
     * Only the scene start time is updated here; DataRecorder.currentSceneId is read but not
     * assigned, so the new id has to be stored elsewhere.
     */
    protected void onSceneChanged(String newSceneId) {
        long curTime = System.currentTimeMillis();
        // "-1" marks that no scene is active yet, so the first scene only starts its timer and no
        // switch is reported.
        if (DataRecorder.currentSceneId.compareTo("-1") == 0) {
            DataRecorder.setSceneStartTime(curTime);
        } else {
            // A repeat of the current scene id returns early, which keeps the existing start time
            // instead of restarting it.
            if (DataRecorder.currentSceneId.compareTo(newSceneId) == 0) {
                return;
            }

            BeaconReporter.reportSceneSwitch(newSceneId, DataRecorder.currentSceneId);
            DataRecorder.setSceneStartTime(curTime);
        }
    }

    /**
     * Sums the values and divides by the count. For example, {2, 4, 9} gives 15 / 3 = 5.
     */
    protected float average(float[] nums) {
        float sum = 0;
        for (float n1 : nums) {
            sum += n1;
        }
        // An empty array gives 0f / 0, which is NaN in float arithmetic, not an exception.
        return sum / nums.length;
    }

    public abstract void handleStringData(int key, String value);

    public abstract void handleFloatData(int key, float[] values);
}
