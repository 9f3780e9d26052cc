package com.tencent.imsdk.android.api;

import com.tencent.imsdk.android.base.IMSDKErrCode;

/**
 * Outcome of an iMSDK call: the iMSDK code and message, the third-party (channel or system) code
 * and message, and the call's data as a JSON string.
 */
public class IMSDKResult {
    public int imsdkRetCode;
    public String imsdkRetMsg;
    public int thirdRetCode;
    public String thirdRetMsg;
    public String retExtraJson;

    public IMSDKResult(int retCode) {
        this(retCode, IMSDKErrCode.getMessageByCode(retCode), 0, "");
    }

    public IMSDKResult(int retCode, int thirdRetCode) {
        this(retCode, IMSDKErrCode.getMessageByCode(retCode), thirdRetCode, "");
    }

    public IMSDKResult(int retCode, String retMsg) {
        this(retCode, retMsg, 0, "");
    }

    public IMSDKResult(int retCode, int thirdRetCode, String thirdRetMsg) {
        this(retCode, IMSDKErrCode.getMessageByCode(retCode), thirdRetCode, thirdRetMsg);
    }

    public IMSDKResult(int retCode, String retMsg, int thirdRetCode, String thirdRetMsg) {
        this.imsdkRetCode = retCode;
        this.imsdkRetMsg = retMsg;
        this.thirdRetCode = thirdRetCode;
        this.thirdRetMsg = thirdRetMsg;
    }
}
