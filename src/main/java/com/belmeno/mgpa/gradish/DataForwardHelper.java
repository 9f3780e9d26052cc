/*
 * Provides a lazily created singleton whose two overloads each write the same fixed debug line
 * saying the feature is unsupported; the string passed to the second overload is not used.
 */
package com.belmeno.mgpa.gradish;

import com.belmeno.mgpa.toolkit.util.LogUtil;

public class DataForwardHelper {

    private static final String TAG = SdkConstants.NAME + "_DataForward";
    /**
     * The field is volatile so that the double-checked locking in getInstance never hands another
     * thread a reference to a half-built object.
     */
    private static volatile DataForwardHelper instance = null;

    public static DataForwardHelper getInstance() {
        if (instance == null) {
            synchronized (DataForwardHelper.class) {
                if (instance == null) {
                    instance = new DataForwardHelper();
                }
            }
        }
        return instance;
    }

    public void logYoloUnsupported() {
        LogUtil.d(TAG, "this sdk version is not support yolo func!");
    }

    public void logYoloUnsupported(String msg) {
        LogUtil.d(TAG, "this sdk version is not support yolo func!");
    }

}
