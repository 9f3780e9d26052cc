/*
 * Forwards key-value and map config events to the TransceiverHelper singleton and ignores
 * float-array events.
 */
package com.belmeno.mgpa.gradish;

import com.belmeno.mgpa.task.TransceiverHelper;
import com.belmeno.mgpa.toolkit.util.LogUtil;

import java.util.HashMap;

public class TransceiverHelperObserver implements ConfigEventListener{

    private static final String TAG = SdkConstants.NAME;

    @Override
    public void onKeyValue(int key, String value) {
        try{
            TransceiverHelper.getInstance().handleKeyValueData(key, value);
        }catch (Throwable ti){
            // Any Throwable from the handler, Errors included, is logged with a fixed message and
            // never reaches the caller; its details are dropped.
            LogUtil.d(TAG, "TransceiverObserver key data run exception.");
        }
    }

    @Override
    public void onHashMap(HashMap map) {
        try{
            TransceiverHelper.getInstance().handleHashMapData(map);
        }catch (Throwable ti){
            LogUtil.d(TAG, "TransceiverObserver map data run exception.");
        }
    }

    @Override
    public void onFloatArray(int key, float[] data) {

    }
}
