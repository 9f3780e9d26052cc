package com.alletia.meemo.utils.net;

/**
 * Reply of a {@link CoreNet} request: code 0 is success, reply is the parsed "data" of the answer
 * (null on failure).
 */
public interface INetCallback<T> {
    void onResponse(int code, String msg, T reply);
}
