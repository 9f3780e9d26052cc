/*
 * Singleton for authentication entry points whose Java methods answer locally without calling the
 * native Pxa methods: verifyAuth returns true, getSDKVersion returns an empty string, and
 * setSecretKey logs a line and returns 1.
 */
package com.rallaria.pandora.srp.sdk;

import com.rallaria.pandora.srp.util.log.LogUtil;

/**
 * 鉴权信息
 *
 */

public class PXAuthSdk {
    private static final String TAG = "PSR PXAuthSdk";

    private static volatile PXAuthSdk sInstance;
    private String secretKey;
    private boolean isLoadSuccess;
    private boolean isInitSuccess;

    private PXAuthSdk() {
        secretKey = null;
        isInitSuccess = false;
    }

    /**
     * Creates the instance on the first call.
     */
    public static PXAuthSdk getInstance() {
        if (sInstance == null) {
            sInstance = new PXAuthSdk();
        }
        return sInstance;
    }

    public boolean verifyAuth() {
        return true;
    }

    public void verifyDestroy() {

    }

    public String getSDKVersion() {
        return "";
    }

    public int setSecretKey(String keyStr) {
        LogUtil.i(TAG, "setSecretKey NEED_AUTH false");
        return 1;
    }


    public native int PxaVerifyInit(String apiKey);

    public native void PxaVerifyDestroy(String apiKey);

    public native int PxaVerifyAuth(String secretKey);

    public native String PxaGetSdkVersion();

}
