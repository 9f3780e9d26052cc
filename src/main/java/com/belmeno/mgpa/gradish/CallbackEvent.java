package com.belmeno.mgpa.gradish;

import com.belmeno.mgpa.toolkit.constant.CallbackKey;

public class CallbackEvent {
    private final CallbackKey key;
    private final String content;

    public CallbackEvent(CallbackKey key, String content) {
        this.key = key;
        this.content = content;
    }

    public CallbackKey getKey() {
        return key;
    }

    public String getContent() {
        return content;
    }
}
