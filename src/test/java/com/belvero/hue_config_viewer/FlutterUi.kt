package com.belvero.hue_config_viewer

import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.os.Looper
import com.sun.net.httpserver.HttpServer
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress

/**
 * Plays the Flutter UI, which is not in this repository, against MainActivity under Robolectric:
 * calls methods on "hue_config_viewer/os_services" and listens to "hue_config_viewer/bridge_discovery"
 * through the embedding stand-in, and plays the phone's NSD daemon through Robolectric's NsdManager.
 */
class FlutterUi {
    val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    val activity: MainActivity = controller.get()
    private val dart = activity.flutterEngine.dartExecutor
    val nsd get() = shadowOf(activity.getSystemService(NsdManager::class.java))
    val events = ArrayList<Any?>()

    fun listen(sink: (Any?) -> Unit = { events.add(it) }) =
        dart.listen("hue_config_viewer/bridge_discovery", EventChannel.EventSink { sink(it) })

    fun cancel() = dart.cancel("hue_config_viewer/bridge_discovery")

    /** Calls [method] as the Dart side would and returns its reply, or [NOT_IMPLEMENTED]. */
    fun call(method: String, arguments: Any? = null): Any? {
        var reply: Any? = null
        dart.invokeMethod("hue_config_viewer/os_services", method, arguments, object : MethodChannel.Result {
            override fun success(result: Any?) { reply = result }
            override fun notImplemented() { reply = NOT_IMPLEMENTED }
        })
        return reply
    }

    /** Runs what background threads posted to the main thread. */
    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Idles the main looper until [done] holds; false after [seconds]. */
    fun await(seconds: Int = 5, done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + seconds * 1000
        while (true) {
            idle()
            if (done()) return true
            if (System.currentTimeMillis() > end) return false
            Thread.sleep(20)
        }
    }

    /** Waits until the newest event lists just [bridges], in any order. */
    fun listed(vararg bridges: String) =
        await { (events.lastOrNull() as? String)?.lines()?.filter { it != "" }?.toSet() == bridges.toSet() }

    fun service(name: String) = NsdServiceInfo().apply { serviceName = name; serviceType = TYPE }

    /** A service of [TYPE] appears on the network: delivered to the app's discovery listener. */
    fun found(name: String) = nsd.getDiscoveryListeners(TYPE)!!.forEach { it.onServiceFound(service(name)) }

    fun lost(name: String) = nsd.getDiscoveryListeners(TYPE)!!.forEach { it.onServiceLost(service(name)) }

    /** Answers the newest resolve request for [name] with host, port and the bridgeid TXT attribute. */
    fun resolve(name: String, ip: String, port: Int, bridgeId: String) {
        val resolved = service(name).apply {
            host = InetAddress.getByName(ip)
            this.port = port
            setAttribute("bridgeid", bridgeId)
        }
        nsd.getResolveListeners(service(name))!!.last().onServiceResolved(resolved)
    }

    /** A device answers the M-SEARCH: an SSDP reply datagram to UDP 1900 on this machine. */
    fun ssdpReply(ip: String, product: String, maxAge: Int) {
        val reply = "HTTP/1.1 200 OK\r\nCACHE-CONTROL: max-age=$maxAge\r\nLOCATION: http://$ip:80/description.xml\r\n" +
                "SERVER: Linux/3.14.0 UPnP/1.0 $product\r\nhue-bridgeid: 001788FFFE000009\r\n\r\n"
        DatagramSocket().use { it.send(DatagramPacket(reply.toByteArray(), reply.length, InetAddress.getLoopbackAddress(), 1900)) }
    }

    companion object {
        const val TYPE = "_hue._tcp."
        val NOT_IMPLEMENTED = object { override fun toString() = "not implemented" }
    }
}

/** A local HTTP server for the NUPnP list: [serve] points the app's hue.nupnp.url setting at it. */
object NupnpServer {
    @Volatile private var reply = ""
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        createContext("/") { exchange ->
            val bytes = reply.toByteArray()
            exchange.sendResponseHeaders(200, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        start()
    }

    fun serve(reply: String) {
        this.reply = reply
        System.setProperty("hue.nupnp.url", "http://127.0.0.1:${server.address.port}/")
    }
}
