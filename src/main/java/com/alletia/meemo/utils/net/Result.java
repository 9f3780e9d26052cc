package com.alletia.meemo.utils.net;

/** Reply of a request whose answer carries only its code and message. */
public class Result {
    public int code;
    public String msg;
}
