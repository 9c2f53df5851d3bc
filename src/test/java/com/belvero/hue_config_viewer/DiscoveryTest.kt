/*
 * Checks, through FlutterUi, that bridges found by mDNS, NUPnP and SSDP reach the bridge list
 * stream, and how that stream handles loss, expiry, failures and a missing listener. Each test
 * creates its own FlutterUi, drives the network side by hand, then waits with listed or await for
 * the newest event. That event is a line-separated list of entries of the form
 * "<source>:<bridgeid>@<ip>:<port>". The activity is destroyed after every test.
 */
package com.belvero.hue_config_viewer

import android.net.nsd.NsdManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.DatagramPacket
import java.net.InetSocketAddress
import java.net.MulticastSocket
import java.net.NetworkInterface
import java.net.ServerSocket

/** Each discovery reaches the bridge list stream, and the stream's own rules. */
@RunWith(RobolectricTestRunner::class)
class DiscoveryTest {
    private lateinit var ui: FlutterUi

    @Before
    fun start() {
        // Serves an empty NUPnP list before each test, so NUPnP adds no bridge unless a test
        // serves its own reply before creating FlutterUi.
        NupnpServer.serve("[]")
    }

    @After
    fun stop() {
        ui.controller.destroy()
    }

    @Test
    fun mdnsServiceIsResolvedListedAndRemovedWhenLost() {
        ui = FlutterUi()
        ui.listen()
        ui.found("Bridge 1")
        ui.resolve("Bridge 1", "192.168.1.2", 443, "001788fffe000001")
        // The entry is made of the source, the bridgeid TXT value, the host and the port.
        assertTrue(ui.listed("mdns:001788fffe000001@192.168.1.2:443"))
        ui.lost("Bridge 1")
        assertTrue(ui.listed())
    }

    @Test
    fun mdnsResolvesOneAtATimeAndRetriesAFailedResolve() {
        ui = FlutterUi()
        ui.listen()
        ui.found("A")
        ui.found("B")
        // While A's resolve is still open, B must not have a resolve request yet.
        assertTrue(ui.nsd.getResolveListeners(ui.service("B")).isNullOrEmpty())
        ui.resolve("A", "192.168.1.2", 443, "a")
        // Failing B's resolve must lead to a second resolve request for B.
        ui.nsd.getResolveListeners(ui.service("B"))!!.last().onResolveFailed(ui.service("B"), 0)
        assertEquals(2, ui.nsd.getResolveListeners(ui.service("B"))!!.size)
        ui.resolve("B", "192.168.1.3", 443, "b")
        assertTrue(ui.listed("mdns:a@192.168.1.2:443", "mdns:b@192.168.1.3:443"))
    }

    @Test
    fun mdnsStartOrStopFailureDoesNotStopTwice() {
        ui = FlutterUi()
        // There are no assertions here: the test passes if neither failure callback nor the later
        // stopDiscovery call throws once the listener is already unregistered.
        val listener = ui.nsd.getDiscoveryListeners(FlutterUi.TYPE)!!.single()
        // As NsdManager does on a failure: the listener is dropped, then told.
        ui.activity.getSystemService(NsdManager::class.java)!!.stopServiceDiscovery(listener)
        listener.onStartDiscoveryFailed(FlutterUi.TYPE, NsdManager.FAILURE_INTERNAL_ERROR)
        listener.onStopDiscoveryFailed(FlutterUi.TYPE, NsdManager.FAILURE_INTERNAL_ERROR)
        ui.call("stopDiscovery")
    }

    @Test
    fun nupnpListsEachEntryAndReportsAnUndecodableReply() {
        NupnpServer.serve("""[{"id":"001788fffe000003","internalipaddress":"10.0.0.3"},
            {"id":"001788fffe000004","internalipaddress":"10.0.0.4"}]""")
        ui = FlutterUi()
        ui.listen()
        // The NUPnP JSON carries no port, and each entry is expected on port 80.
        assertTrue(ui.listed("nupnp:001788fffe000003@10.0.0.3:80", "nupnp:001788fffe000004@10.0.0.4:80"))
        NupnpServer.serve("<html>")
        ui.call("stopDiscovery")
        ui.call("startDiscovery")
        assertTrue(ui.await { ui.events.last() == "Error:Exception thrown when tying to decode NUPnP response, " +
                "are you connected to the internet?" })
    }

    @Test
    fun ssdpBridgeIsListedAndExpiresAfterTwiceMaxAge() {
        // Joins the SSDP group on loopback before FlutterUi starts, so the M-SEARCH sent at
        // start-up is caught; receive gives up after 5 seconds.
        val group = MulticastSocket(1900).apply { soTimeout = 5000 }
        group.joinGroup(InetSocketAddress("239.255.255.250", 1900), NetworkInterface.getByName("lo"))
        ui = FlutterUi()
        val search = DatagramPacket(ByteArray(1024), 1024).also { group.receive(it); group.close() }
        // The M-SEARCH ends its headers with a blank line.
        assertTrue(String(search.data, 0, search.length).endsWith("ST: upnp:rootdevice\r\n\r\n"))
        ui.listen()
        // The first names IpBridge, but not as the product, so only the second is a bridge.
        ui.ssdpReply("192.168.1.8", "Other/1.0 (IpBridge)", 1)
        ui.ssdpReply("192.168.1.9", "IpBridge/1.26.0", 1)
        assertTrue(ui.listed("upnp:001788fffe000009@192.168.1.9:80"))
        // With max-age=1 the entry should drop after about 2 seconds, which is inside await's
        // 5-second limit.
        assertTrue(ui.listed())
    }

    @Test
    fun errorWithoutListenerIsDeliveredOnceToTheNextListener() {
        // Binds a free port and closes it at once, so the NUPnP URL points at a port with no
        // server.
        val closedPort = ServerSocket(0).use { it.localPort }
        System.setProperty("hue.nupnp.url", "http://127.0.0.1:$closedPort/")
        ui = FlutterUi()
        assertTrue(ui.await { (ui.call("getDiscoveryLog") as String).contains("Couldn't reach server") })
        ui.idle()
        ui.listen()
        // The error held while no listener was attached comes first, then the current list, which
        // is empty.
        assertEquals(listOf("Error:Exception thrown when tying to reach http://127.0.0.1:$closedPort/ for NUPnP " +
                "bridge discovery, are you connected to the internet?\n\n", ""), ui.events)
        ui.cancel()
        ui.listen()
        // After cancel and a new listen only the list arrives, 3 events in all, so the error is
        // not delivered again.
        assertEquals("", ui.events.last())
        assertEquals(3, ui.events.size)
    }
}
