/*
 * Hosts the Flutter UI on Android and connects it to native Hue bridge discovery. The method
 * channel lets Dart start or stop discovery, read the discovery log, share config text and get the
 * device name. The event channel streams the current bridge list and error messages. Finders
 * report through the BridgeReporter callbacks, which move to the UI thread and lock the services
 * map before changing it and pushing the whole list. Errors that arrive while no listener is
 * attached are held in lastError and sent on the next onListen.
 */
package com.belvero.hue_config_viewer

import android.content.Context
import android.net.nsd.NsdManager
import android.net.wifi.WifiManager
import android.os.Build
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugins.GeneratedPluginRegistrant

@Suppress("UNUSED_PARAMETER")
class MainActivity : FlutterActivity(), EventChannel.StreamHandler, BridgeReporter {

    private var eventSink: EventChannel.EventSink? = null
    private var mdnsDiscovery: MdnsDiscovery? = null
    private var nupnpDiscovery: NupnpDiscovery? = null
    private var upnpBridgeFinder: UpnpBridgeFinder? = null
    private var logCount = 0
    private var multicastLock: WifiManager.MulticastLock? = null

    override fun onListen(arguments: Any?, sink: EventChannel.EventSink?) {
        runOnUiThread {
            // The services lock also guards eventSink and lastError, so hand-off of buffered
            // errors cannot interleave with showError.
            synchronized(services) {
                // Buffered errors are flushed only when a listener attaches where none was before.
                // The full list is then pushed so a new listener sees bridges found earlier.
                val hadNoEventSink = eventSink == null
                eventSink = sink
                if (hadNoEventSink && lastError != "") {
                    eventSink?.success("Error:" + lastError)
                    lastError = ""
                }
                pushServiceList()
            }
        }
    }

    override fun onCancel(arguments: Any?) {
        synchronized(services) { eventSink = null }
    }

    /**
     * Keyed by service name, so reporting the same service again replaces its entry. It also
     * serves as the lock for eventSink and lastError.
     */
    private val services = HashMap<String, String>()

    // ring buffer of the most recent discovery log lines
    private val logBuffer = Array(64) { "" }

    override fun log(msg: String) {
        synchronized(logBuffer) {
            // logCount is never reset, so the slot wraps modulo 64: the 70th message (logCount 69)
            // overwrites slot 5.
            logBuffer[logCount % logBuffer.size] = msg
            logCount++ }
    }

    private var lastError = ""

    override fun showError(msg: String) {
        runOnUiThread {
            synchronized(services) {
                if (eventSink == null)
                    // Errors pile up, separated by a blank line, until a listener attaches.
                    lastError += msg + "\n\n"
                else
                eventSink?.success("Error:" + msg)
            }
        }
    }

    override fun addBridge(service: String, method: String, ip: String, port: Int, bridgeId: String) {
        runOnUiThread {
            synchronized(services) {
                // For example, method m, bridgeId b, ip a and port 80 give the entry m:b@a:80.
                services[service] = method + ":" + bridgeId + "@" + ip + ":" + port
                pushServiceList()
            }
        }
    }

    override fun removeBridge(service: String) {
        runOnUiThread {
            synchronized(services) {
                services.remove(service)
                pushServiceList()
            }
        }
    }

    /**
     * Bad arguments return a message instead of throwing, so Dart always receives a string,
     * whether it is this message or the one from ConfigShare.getError.
     */
    private fun sendEmail(call: MethodCall): String {
        val arguments = call.arguments
            ?: return "sendEmail: kotlin MethodCall argument is null"
        if (arguments !is List<*>) return "sendEmail: kotlin MethodCall argument is not a List"
        val list: List<*> = arguments
        if (list.isEmpty()) return "sendEmail: kotlin MethodCall argument is an empty List"
        if (list[0] == null)
            return "sendEmail: kotlin MethodCall, 1st argument is null"
        if (list[0] !is String)
            return "sendEmail: kotlin MethodCall, 1st argument is not a String"
        val text = list[0] as String
        val context = getContext()
        return ConfigShare(text, context).getError()
    }

    private fun getDeviceName(): String {
        val manufacturer = Build.MANUFACTURER
        val model = Build.MODEL
        // Avoids repeating the manufacturer when the model string already includes it.
        return if (model.contains(manufacturer)) {
            model
        } else {
            "$manufacturer $model"
        }
    }

    private fun getDiscoveryLog(): String {
        return synchronized(logBuffer) {
            // The loop skips indices below 64, so it yields only filled slots, oldest first. With
            // logCount 10 it prints slots 0 to 9. With logCount 100 it prints slots 36 to 63 and
            // then 0 to 35, and the leading "..." marks that older lines were lost.
            var result = if (logCount <= logBuffer.size) "\n" else "...\n"
            for (i in logCount until logCount + logBuffer.size) {
                if (i >= logBuffer.size)
                    result += logBuffer[i % logBuffer.size] + "\n"
            }
            result
        }
    }

    /**
     * Callers hold the services lock. Each value goes on its own line, and nothing is sent while
     * no listener is attached.
     */
    private fun pushServiceList() {
        var result = ""
        for (entry in services) {
            result += entry.value + "\n"
        }
        eventSink?.success(result)
    }

    /**
     * Creates only the finders that are missing, so a second call keeps the running instances but
     * still empties the bridge list.
     */
    private fun startDiscovery() {
        synchronized(services) {
            services.clear()
        }
        if (mdnsDiscovery == null) {
            val nsdManager = getSystemService(Context.NSD_SERVICE) as NsdManager
            mdnsDiscovery = MdnsDiscovery(nsdManager, this)
        }
        if (nupnpDiscovery == null) {
            nupnpDiscovery = NupnpDiscovery(this)
        }
        if (upnpBridgeFinder == null) {
            upnpBridgeFinder = UpnpBridgeFinder(this)
        }
    }

    /**
     * Each finder is stopped and then cleared, so the next startDiscovery builds fresh ones.
     */
    private fun stopDiscovery() {
        upnpBridgeFinder?.stop()
        upnpBridgeFinder = null
        nupnpDiscovery?.stop()
        nupnpDiscovery = null
        mdnsDiscovery?.stopDiscovery()
        mdnsDiscovery = null
    }

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        val appContext = getApplicationContext()
            val wifiManager = appContext?.applicationContext?.getSystemService(Context.WIFI_SERVICE) as WifiManager?
        multicastLock = wifiManager?.createMulticastLock("HueConfigViewerMulticast")
        multicastLock?.acquire()
        // These failures go into the ring buffer so Dart can see them through getDiscoveryLog.
        if (appContext == null) log("appContext: null")
        if (wifiManager == null) log("wifiManager: null")
        if (multicastLock == null) log("MulticastLock: null")

        GeneratedPluginRegistrant.registerWith(flutterEngine)
        // The channel names must match the ones the Dart side uses.
        MethodChannel(flutterEngine.dartExecutor, "hue_config_viewer/os_services").setMethodCallHandler(object: MethodChannel.MethodCallHandler {
                override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
                    when (call.method) {
                        "stopDiscovery" -> {
                            stopDiscovery(); result.success(Unit)
                        }
                        "getDiscoveryLog" -> {
                            result.success(getDiscoveryLog())
                        }
                        "startDiscovery" -> {
                            startDiscovery()
                            result.success(Unit)
                        }
                        "sendEmail" -> {
                            result.success(sendEmail(call))
                        }
                        "getDeviceName" -> {
                            result.success(getDeviceName())
                        }
                        else -> {
                            result.notImplemented()
                        }
                    }
                }
            }
        )

        EventChannel(flutterEngine.dartExecutor, "hue_config_viewer/bridge_discovery").setStreamHandler(this)

        // Discovery starts before any listener attaches. Results collect in services and are
        // pushed from onListen.
        startDiscovery()
    }

    override fun cleanUpFlutterEngine(flutterEngine: FlutterEngine) {
        // Finders are stopped before the multicast lock is released and cleared.
        stopDiscovery()
        multicastLock?.release()
        multicastLock = null
    }
}
