package com.belmeno.mgpa.vendor.utils;

import android.util.Log;

/**
 * Records an oiface connection in the shared state before forwarding events to the delegate.
 */
public final class OifaceBindListener implements ConnectListener {
    public final GameManagerState state;
    public final OifaceHolder service;
    public final ConnectListener delegate;

    public OifaceBindListener(GameManagerState state, OifaceHolder service, OppoOifaceConnectionListener listener) {
        this.state = state;
        this.service = service;
        delegate = listener;
    }

    @Override
    public void onConnected() {
        Log.d("GameManager", "bind oiface service ok!");
        state.connectState = ConnectState.OIFACESERVICE;
        state.service = service;

        delegate.onConnected();
    }

    @Override
    public void onDisconnected() {
        // Any disconnect resets the state to NONE but leaves state.service as it was.
        state.connectState = ConnectState.NONE;
        delegate.onDisconnected();
    }
}
