package com.belmeno.mgpa.vendor.utils;

/**
 * The OPPO game service a bridge talks to, and whether it is connected.
 */
public final class GameManagerState {
    public ServiceState state = ServiceState.NONE;
    public GameService service;
}
