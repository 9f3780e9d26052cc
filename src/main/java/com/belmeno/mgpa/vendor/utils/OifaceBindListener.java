/*
 * Records a connection to the holder in shared game-manager state: onConnected sets the kind to
 * OIFACESERVICE and stores the holder before forwarding to the wrapped listener, and
 * onDisconnected resets only the kind to NONE, keeping the holder, then forwards.
 */
package com.belmeno.mgpa.vendor.utils;

import android.util.Log;

import com.belmeno.mgpa.vendor.utils.OppoOifaceBridge.OppoOifaceConnectionListener;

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
        state.state = ServiceState.OIFACESERVICE;
        state.service = service;

        delegate.onConnected();
    }

    @Override
    public void onDisconnected() {
        state.state = ServiceState.NONE;
        delegate.onDisconnected();
    }
}
