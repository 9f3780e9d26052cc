package com.belmeno.mgpa.gradish;

public interface OaidCallback {
    void onResult(int code, String oaid);
}
