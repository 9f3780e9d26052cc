package com.tencent.imsdk.android.base;

import com.tencent.imsdk.android.api.config.IMSDKConfig;

/**
 * Feature fuses: a feature stays available unless its setting turns it off.
 */
public class IMSDKFuse {

    public static boolean isAvailable(String name) {
        return IMSDKConfig.getOrMetaData(name, name, true);
    }
}
