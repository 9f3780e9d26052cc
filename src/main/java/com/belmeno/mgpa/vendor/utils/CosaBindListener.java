/*
 * Records a connection to the client in shared game-manager state: onConnected sets the kind to
 * COSASERVICE and stores the client before forwarding to the wrapped listener, and onDisconnected
 * resets only the kind to NONE, keeping the stored client, then forwards.
 */
package com.belmeno.mgpa.vendor.utils;

import android.util.Log;

import com.belmeno.mgpa.vendor.utils.OppoCosaBridge.OppoCosaConnectionListener;

public final class CosaBindListener implements ConnectListener {
    public final GameManagerState state;
    public final CosaServiceClient service;
    public final ConnectListener delegate;

    public CosaBindListener(GameManagerState state, CosaServiceClient service, OppoCosaConnectionListener listener) {
        this.state = state;
        this.service = service;
        delegate = listener;
    }

    @Override
    public void onConnected() {
        Log.d("GameManager", "bind cosa service ok!");
        state.state = ServiceState.COSASERVICE;
        state.service = service;
        delegate.onConnected();
    }

    @Override
    public void onDisconnected() {
        state.state = ServiceState.NONE;
        delegate.onDisconnected();
    }
}
