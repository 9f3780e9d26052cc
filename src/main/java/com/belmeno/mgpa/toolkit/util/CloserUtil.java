package com.belmeno.mgpa.toolkit.util;

public class CloserUtil {
    /**
     * Closes the given stream, cursor, socket or provider client; null is skipped and a failure
     * to close is ignored.
     */
    public static void close(AutoCloseable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (Exception ignored) {
        }
    }
}
