package com.tencent.imsdk.v2;

/** Stand-in for the vendor Cloud IM SDK's message listener (not served here). */
public abstract class V2TIMAdvancedMsgListener {
    public void onRecvNewMessage(V2TIMMessage msg) {
    }
}
