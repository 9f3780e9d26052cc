/*
 * Keeps a context; TctScreenModePreference.onDetached calls its releaseColorManager.
 */
package com.ralsalia.iris.screencolor.utils;

import android.content.Context;

public class TctScreenModeUtil {
    private Context mContext;

    public TctScreenModeUtil(Context context) {
        mContext = context;
    }

    public void releaseColorManager() {
    }
}
