package com.tencent.imsdk.android.api.login;

/**
 * Login state. No login channel is part of this program, so the state is "not logged in" (10).
 */
public class IMSDKLogin {

    public static IMSDKLoginResult getLoginResult() {
        return new IMSDKLoginResult(10);
    }
}
