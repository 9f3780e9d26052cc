/*
 * Listener for reading-mode changes, plus a hook to intercept SDR-to-HDR close commands.
 */
package com.ralsalia.iris.util;

public interface IrisCmdListener {
    boolean interceptSDRTOHDRCloseCmd();
    void onReadmodeChange(boolean mIsReadingActive);
}
