package com.belmeno.mgpa.gradish;

public interface Logger2 {
    void debug(String message);
}
