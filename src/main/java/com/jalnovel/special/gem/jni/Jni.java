/*
 * Declares one native static call that takes a byte array and an int and returns bytes.
 */
package com.jalnovel.special.gem.jni;

public class Jni {
    public static native byte[] aesCrypt(byte[] key, int encrypt);
}
