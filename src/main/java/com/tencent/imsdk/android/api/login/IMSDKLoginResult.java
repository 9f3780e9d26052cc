package com.tencent.imsdk.android.api.login;

import com.tencent.imsdk.android.api.IMSDKResult;

/**
 * The account of a login: iMSDK open id and the channel it came through.
 */
public class IMSDKLoginResult extends IMSDKResult {
    public String openId;
    public int channelId;
    public String channel;

    public IMSDKLoginResult(int retCode) {
        super(retCode);
    }
}
