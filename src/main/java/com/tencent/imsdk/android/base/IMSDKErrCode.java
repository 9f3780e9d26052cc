package com.tencent.imsdk.android.base;

/**
 * Messages of the iMSDK result codes.
 */
public class IMSDKErrCode {

    public static String getMessageByCode(int code) {
        switch (code) {
            case 1:
                return "success";
            case 2:
                return "canceled or denied";
            case 3:
                return "system error";
            case 6:
                return "timeout";
            case 10:
                return "not logged in";
            case 11:
                return "invalid argument";
            case 12:
                return "no permission";
            case 13:
                return "config error";
            case 17:
                return "no activity";
            default:
                return "unknown error";
        }
    }
}
