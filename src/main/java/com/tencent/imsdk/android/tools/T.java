package com.tencent.imsdk.android.tools;

import android.app.Activity;

/**
 * iMSDK globals. The game hands its current activity here; the SDK's screens and checks start
 * from it.
 */
public class T {
    public static Activity mGlobalActivityUpToDate;
}
