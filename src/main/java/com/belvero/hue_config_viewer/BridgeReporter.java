package com.belvero.hue_config_viewer;

/**
 * Contains the functions used for reporting discovered bridges and common util operations.
 */
public interface BridgeReporter {

    /**
     * Called from discovery threads and resolve callbacks, not only the UI thread.
     */
    void log(String message);

    void showError(String message);

    /**
     * name is the removal key; NUPnP names get a "nupnp-" prefix.
     */
    void addBridge(String name, String source, String bridgeIp, int tcpPort, String bridgeId);

    void removeBridge(String name);

}
