package com.dalvolin.common;

import android.util.JsonWriter;

import java.io.IOException;

/** 可以写成JSON的对象 */
public interface JsonSerializable {

    void serialize(JsonWriter writer) throws IOException;
}
