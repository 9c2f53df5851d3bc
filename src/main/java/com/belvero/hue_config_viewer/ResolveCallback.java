/*
 * Relays the outcome of a single NsdManager resolve back to the queue, turning the two callbacks
 * into one success flag; the failure error code is dropped. Each resolve request gets a fresh
 * instance.
 */
package com.belvero.hue_config_viewer;

import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;

/**
 * The listener used to handle the result of a resolve.
 */
public final class ResolveCallback implements NsdManager.ResolveListener {

    private final ResolveQueue resolveQueue;

    public ResolveCallback(ResolveQueue resolveQueue) {
        this.resolveQueue = resolveQueue;
    }

    @Override
    public void onResolveFailed(NsdServiceInfo serviceInfo, int errorCode) {
        this.resolveQueue.onResolveFinished(false, serviceInfo);
    }

    @Override
    public void onServiceResolved(NsdServiceInfo serviceInfo) {
        this.resolveQueue.onResolveFinished(true, serviceInfo);
    }
}
