package com.belmeno.mgpa.vendor.utils;

/**
 * An OPPO game service as the bridges use it; the clients answer null while not connected.
 */
public abstract class GameService {
    public abstract String getVersion();

    public abstract String getCurrentPackage();

    public abstract String getSystemData(String value);

    public abstract void updateGameInfo(String value);

    public abstract void registerCallback(CosaCallback callback);
}
