/*
 * Serializes mDNS resolves: services are kept in a map keyed by service name, and a resolving flag
 * keeps at most one resolveService call outstanding. queueRequest starts a resolve only when idle.
 * Each completion reaches onResolveFinished through ResolveCallback, which records the result,
 * reports the bridge if an address came back, and launches the next unresolved entry that still
 * has retries. All map and flag access happens while holding the map's lock.
 */
package com.belvero.hue_config_viewer;

import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Build;

import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

/**
 * Manages the queue of resolve requests issued to the nsdManager, which only allows one at a time.
 */
public final class ResolveQueue {

    /**
     * Tracks one discovered service: its latest info, whether it has resolved, and how many failed
     * attempts it may still absorb.
     */
    public static final class PendingService {

        private boolean resolved;
        private NsdServiceInfo serviceInfo;
        private int retriesLeft;

        public PendingService(NsdServiceInfo serviceInfo) {
            super();
            // number of resolve attempts before the service is given up
            this.retriesLeft = 25;
            this.serviceInfo = serviceInfo;
        }

        public final void setRetriesLeft(int retries) {
            retriesLeft = retries;
        }

        public final void setServiceInfo(NsdServiceInfo serviceInfo) {
            this.serviceInfo = serviceInfo;
        }

        public final void setResolved(boolean resolved) {
            this.resolved = resolved;
        }

        public final boolean isResolved() {
            return resolved;
        }

        public final int getRetriesLeft() {
            return retriesLeft;
        }

        public final NsdServiceInfo getServiceInfo() {
            return this.serviceInfo;
        }
    }

    /**
     * Doubles as the lock for every method. Entries stay after resolving, so a service found again
     * under the same name is not resolved twice until it is lost.
     */
    private final HashMap<String, PendingService> pending;
    private final NsdManager nsdManager;
    private final BridgeReporter reporter;
    /**
     * True while a resolve started by this queue has not yet reported back.
     */
    private boolean resolving;

    public ResolveQueue(NsdManager nsdManager, BridgeReporter reporter) {
        super();
        this.nsdManager = nsdManager;
        this.reporter = reporter;
        this.pending = new HashMap<String, PendingService>();
    }

    public final void removeRequest(NsdServiceInfo serviceInfo) {
        synchronized (this.pending) {
            this.reporter.log("mDNS: deleteQueuedResolveRequest: " + serviceInfo.getServiceName());
            // Removing the entry also ends its retries; if its resolve is in flight, the result is
            // only logged when it arrives.
            pending.remove(serviceInfo.getServiceName());
            reporter.removeBridge(serviceInfo.getServiceName());
        }
    }

    public final void onResolveFinished(boolean success, NsdServiceInfo serviceInfo) {
        NsdServiceInfo nextToResolve = null;
        synchronized (this.pending) {
            PendingService pendingService = pending.get(serviceInfo.getServiceName());

            if (pendingService != null) {
                if (success) {
                    pendingService.setServiceInfo(serviceInfo);
                    pendingService.setResolved(true);
                } else {
                    // Starting from 25, an entry that fails 25 times reaches 0 and is no longer
                    // picked, so it is never tried again.
                    pendingService.setRetriesLeft(pendingService.getRetriesLeft() - 1);
                }
            } else {
                reporter.log("mDNS: entry was deleted: " + serviceInfo.getServiceName());
            }

            // Keeps the last matching entry in HashMap iteration order, so the next choice is
            // arbitrary and can be the entry that just failed.
            for (Map.Entry<String, PendingService> entry : pending.entrySet()) {
                PendingService entryValue = entry.getValue();
                if (!entryValue.isResolved() && entryValue.getRetriesLeft() > 0) {

                    nextToResolve = entryValue.getServiceInfo();
                }
            }


            // Also add the address to our collection, if it is successful.
            String name = serviceInfo.getServiceName();
            String ip = null;
            int port = 0;
            String bridgeId = "";

            // Only a result for a still-pending entry that resolved is turned into an address;
            // failures and deleted entries leave ip null and are not reported.
            if ((pendingService != null) && pendingService.isResolved()) {
                if (serviceInfo.getHost() != null) {
                    ip = serviceInfo.getHost().getHostAddress();
                }
                port = serviceInfo.getPort();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    try {
                        // The bridgeid TXT record attribute is read only where getAttributes
                        // exists; if it is absent or unreadable, the bridge is still added with an
                        // empty id.
                        byte[] bridgeIdBytes = serviceInfo.getAttributes().get("bridgeid");
                        if (bridgeIdBytes != null) {
                            bridgeId = new String(bridgeIdBytes, Charset.forName("US-ASCII"));
                        }
                    } catch (Exception e) {
                        this.reporter.log("mDNS: get attribute failure for " + name);
                    }
                }
            }

            if (ip != null) {
                reporter.log("mDNS: " + serviceInfo.getServiceName() + " " + bridgeId + "@" + ip);
                this.reporter.addBridge(name, "mdns", ip, port, bridgeId);
            }

            // Cleared before the next entry is chosen, so when nothing is left queueRequest starts
            // the next resolve itself.
            resolving = false;

            if (nextToResolve != null) {
                resolving = true;
                this.reporter.log("mDNS: nextResolving: " + nextToResolve.getServiceName());
                this.nsdManager.resolveService(nextToResolve, new ResolveCallback(this));
            }
        }
    }

    public final void queueRequest(NsdServiceInfo serviceInfo) {

        synchronized (this.pending) {
            this.reporter.log("mDNS: queueResolveRequest: " + serviceInfo.getServiceName());
            // A name already in the map is ignored, whether it is waiting, retrying or already
            // resolved.
            if (!this.pending.containsKey(serviceInfo.getServiceName())) {
                this.pending.put(serviceInfo.getServiceName(), new PendingService(serviceInfo));
                if (!this.resolving) {
                    this.resolving = true;
                    reporter.log("mDNS: startResolving: " + serviceInfo.getServiceName());
                    this.nsdManager.resolveService(serviceInfo, new ResolveCallback(this));
                }
            }
        }
    }
}
