package com.belvero.hue_config_viewer;

import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;

/**
 * Initiates mDNS discovery and adds bridges to the reporter as they are found.
 */
public final class MdnsDiscovery implements NsdManager.DiscoveryListener {

    /**
     * A single listener instance; NsdManager accepts it for only one active discovery.
     */
    private final NsdManager nsdManager;
    private ResolveQueue resolver;
    private final BridgeReporter reporter;

    public MdnsDiscovery(NsdManager nsdManager, BridgeReporter reporter) {
        super();
        this.nsdManager = nsdManager;
        // Created before discovery starts so that early service callbacks already have a queue to
        // feed.
        this.resolver = new ResolveQueue(nsdManager, reporter);
        this.reporter = reporter;
        // Discovery starts as soon as the object is built, so callbacks can arrive before the
        // constructor returns.
        nsdManager.discoverServices("_hue._tcp.", NsdManager.PROTOCOL_DNS_SD, this);
    }

    /**
     * Unregisters this listener; discovery must be started again with a new instance.
     */
    public final void stopDiscovery() {
        try {
            this.nsdManager.stopServiceDiscovery(this);
        } catch (IllegalArgumentException e) {
            // NsdManager already dropped the listener, as it does after a failed start or stop.
        }
    }

    @Override
    public void onDiscoveryStarted(String serviceType) {
        reporter.log("mDNS: discoveryStarted: " + serviceType);
    }

    @Override
    public void onDiscoveryStopped(String serviceType) {
        reporter.log("mDNS: discoveryStopped: " + serviceType);
    }

    @Override
    public void onServiceFound(NsdServiceInfo serviceInfo) {
        this.reporter.log("mDNS: serviceFound: " + serviceInfo.getServiceType() + ". " + serviceInfo.getServiceName());
        this.resolver.queueRequest(serviceInfo);
    }

    @Override
    public void onServiceLost(NsdServiceInfo serviceInfo) {
        this.reporter.log("mDNS: serviceLost: " + serviceInfo.getServiceType() + ". " + serviceInfo.getServiceName());
        this.resolver.removeRequest(serviceInfo);
    }

    /**
     * Called as a result of a failure to start the discovery initiated by
     * {@link NsdManager#discoverServices(String, int, NsdManager.DiscoveryListener)}.
     *
     * @param serviceType The type of service being discovered. Can be any service type descriptor.
     * @param errorCode   The error code of this event. One of
     *                    {@link NsdManager#FAILURE_ALREADY_ACTIVE NsdManager.FAILURE_*} or
     *                    {@link NsdManager#FAILURE_INTERNAL_ERROR}
     */
    @Override
    public void onStartDiscoveryFailed(String serviceType, int errorCode) {
        this.reporter.log("mDNS: startfailed: " + serviceType + " with error " + errorCode);
        // Stop is requested with the same listener that failed to start.
        this.stopDiscovery();
    }

    /**
     * Called as a result of a failure to stop the discovery service request initiated by
     * {@link NsdManager#discoverServices(String, int, NsdManager.DiscoveryListener)}.
     *
     * @param serviceType The type of service being discovered. Can be any service type descriptor.
     * @param errorCode   The error code of this event. One of
     *                    {@link NsdManager#FAILURE_ALREADY_ACTIVE NsdManager.FAILURE_*} or
     *                    {@link NsdManager#FAILURE_INTERNAL_ERROR}
     */
    @Override
    public void onStopDiscoveryFailed(String serviceType, int errorCode) {
        this.reporter.log(
                "mDNS: stopfailed: " + serviceType + " with error " + errorCode);
        // Stop is retried; NsdManager has already dropped the listener, so this ends here.
        this.stopDiscovery();
    }

}
