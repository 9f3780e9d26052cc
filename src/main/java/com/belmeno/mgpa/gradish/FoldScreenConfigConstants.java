package com.belmeno.mgpa.gradish;

public abstract class FoldScreenConfigConstants {
    public static final String LOG_TAG = SdkConstants.NAME + "_FoldScreen";

    /**
     * The fold flags are read from the cached cloud config file.
     */
    public static final String CONTROL_FILE_NAME = SdkConstants.CLOUD_DIR;
}
