/*
 * Holds a fixed table of the values one to eight, copies its leading entries, and refuses to
 * decrement zero.
 */
package com.belmeno.mgpa.vendor.utils;

public final class ArrayHelper {

    public static final int[] values = {
            1, 2, 3, 4, 5, 6, 7, 8,
    };

    public static int decrement(int value) {
        if (value == 0) {
            throw null;
        }
        return value - 1;
    }

    /**
     * An end of 3 yields {1, 2, 3}; an end above 8 makes arraycopy throw.
     */
    public static int[] copyPrefix(int end) {
        int[] out = new int[end];
        System.arraycopy(values, 0, out, 0, end);
        return out;
    }

}
