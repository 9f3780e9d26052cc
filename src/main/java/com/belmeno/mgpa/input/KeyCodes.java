/*
 * Holds two integer key-code constants and one shared instance; the private constructor prevents
 * any other instance from being created.
 */
package com.belmeno.mgpa.input;

public final class KeyCodes {
    public static final KeyCodes INSTANCE = new KeyCodes();

    public static final int KEY_PHONE_L1 = 507;
    public static final int KEY_PHONE_R1 = 508;

    private KeyCodes() {

    }
}
