// Stand-in for the kuaiyou ad SDK's InitSDKManager (an ad SDK, not served here). It keeps the
// settings it is given and serves no ads.
package com.kuaiyou.open;

import android.content.Context;

public class InitSDKManager {
    private static final InitSDKManager INSTANCE = new InitSDKManager();
    private static boolean cacheEnabled;
    private static boolean downloadControlEnabled = true;
    private static int confirmClicked;
    private Context context;

    public static InitSDKManager getInstance() {
        return INSTANCE;
    }

    public void init(Context context) {
        this.context = context.getApplicationContext();
    }

    public static void spreadCacheEnable(boolean enable) {
        cacheEnabled = enable;
    }

    public static void setDownloadControlEnable(boolean enable) {
        downloadControlEnabled = enable;
    }

    public static void needConfirmClicked(int mode) {
        confirmClicked = mode;
    }
}
