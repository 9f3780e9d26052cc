package com.tencent.imsdk.v2;

/** Stand-in for the vendor Cloud IM SDK's message type (not served here). */
public class V2TIMMessage {
}
