/*
 * Queries a cloud discovery service once, on a background thread that the constructor starts, and
 * reports every bridge in the returned JSON list to the reporter. A network failure and a
 * malformed response are each surfaced as a user-visible error plus a log line; nothing is
 * retried.
 */
package com.belvero.hue_config_viewer;

import java.net.URL;
import java.nio.charset.StandardCharsets;

import kotlin.io.TextStreamsKt;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Finds bridges via NUPnP (i.e. hue cloud) and calls the passed on report function for each bridge.
 * Runs in its own thread.
 */
public final class NupnpDiscovery {

    private BridgeReporter reporter;
    /**
     * The cloud list's address; the system property hue.nupnp.url points it elsewhere, e.g. a local
     * server.
     */
    private final String discoveryUrl = System.getProperty("hue.nupnp.url", "https://discovery.meethue.com");

    public NupnpDiscovery(BridgeReporter reporter) {
        super();
        this.reporter = reporter;
        (new Thread(new Runnable() {

            @Override
            public final void run() {
                reporter.log("NUPnP: contact " + discoveryUrl);
                try {
                    // Reads the whole response body into memory before parsing; any connection or
                    // read failure skips to the outer catch.
                    String response = new String(TextStreamsKt.readBytes(new URL(discoveryUrl)), StandardCharsets.UTF_8);
                    try {
                        // The response must be a JSON array of objects, each with the string
                        // fields id and internalipaddress; a missing field aborts the loop, but
                        // bridges already reported stay reported.
                        JSONArray entryArray = new JSONArray(response);
                        int size = entryArray.length();

                        for (int entry = 0; entry < size; entry++) {

                            JSONObject entryObject = entryArray.getJSONObject(entry);
                            String bridgeId = entryObject.getString("id");
                            String ip = entryObject.getString("internalipaddress");
                            reporter.log("NUPnP: " + bridgeId + "@" + ip);
                            // For id x1 the bridge is added as nupnp-x1 with source nupnp; the
                            // list gives no port, so 80 is used.
                            reporter.addBridge("nupnp-" + bridgeId, "nupnp", ip, 80, bridgeId);
                        }

                    } catch (Exception e) {
                        reporter.showError(
                                "Exception thrown when tying to decode NUPnP response, are you connected to the internet?");
                        reporter.log("NUPnP: Couldn't decode response");
                    }
                } catch (Exception e) {
                    reporter.showError(
                            "Exception thrown when tying to reach " + discoveryUrl + " for NUPnP bridge discovery, are you connected to the internet?");
                    reporter.log("NUPnP: Couldn't reach server for NUPnP bridge discovery");
                }
            }
        })).start();
    }

    public final void stop() {
    }
}
