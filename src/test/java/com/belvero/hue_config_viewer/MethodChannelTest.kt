/*
 * Checks MainActivity's start and shutdown, and each os_services method, through FlutterUi. Before
 * each test the NUPnP server serves an empty list and a fresh FlutterUi starts the activity. After
 * each test the activity is destroyed, unless the test has already done so. Replies are compared
 * as plain values, and an unknown method is compared against the NOT_IMPLEMENTED marker.
 */
package com.belvero.hue_config_viewer

import android.content.Intent
import android.net.Uri
import android.net.wifi.WifiManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild

/** The app's start and shutdown, and each method of the method channel. */
@RunWith(RobolectricTestRunner::class)
class MethodChannelTest {
    private lateinit var ui: FlutterUi

    @Before
    fun start() {
        NupnpServer.serve("[]")
        ui = FlutterUi()
    }

    @After
    fun stop() {
        if (!ui.activity.isDestroyed) ui.controller.destroy()
    }

    @Test
    fun startHoldsLockAndDiscoversShutdownStopsAndReleases() {
        val wifi = shadowOf(ui.activity.applicationContext.getSystemService(WifiManager::class.java))
        // From start the app holds one lock counted by the WifiManager shadow and one mDNS
        // discovery listener; destroy must release both.
        assertEquals(1, wifi.activeLockCount)
        assertEquals(1, ui.nsd.getDiscoveryListeners(FlutterUi.TYPE)!!.size)
        ui.listen()
        // Listening right away yields a single empty list, since nothing has been found yet.
        assertEquals(listOf(""), ui.events)
        assertEquals("robolectric", ui.call("getDeviceName"))
        ui.controller.destroy()
        assertEquals(0, wifi.activeLockCount)
        assertTrue(ui.nsd.getDiscoveryListeners(FlutterUi.TYPE).isNullOrEmpty())
    }

    @Test
    fun stopDiscoveryStopsFindersAndStartClearsAndRestartsThem() {
        ui.listen()
        ui.found("A")
        ui.resolve("A", "192.168.1.2", 443, "a")
        assertTrue(ui.listed("mdns:a@192.168.1.2:443"))
        // Waits until the UPnP finder has sent its M-SEARCH, so that stopping has a running finder
        // to end.
        assertTrue(ui.await { (ui.call("getDiscoveryLog") as String).contains("UPnP: sending m-search") })
        ui.call("stopDiscovery")
        assertTrue(ui.nsd.getDiscoveryListeners(FlutterUi.TYPE).isNullOrEmpty())
        // No UPnP thread is left waiting on the socket.
        assertTrue(ui.await { Thread.getAllStackTraces().values.none { it.any { f -> f.className == UpnpBridgeFinder::class.java.name } } })
        ui.ssdpReply("192.168.1.9", "IpBridge/1.26.0", 100)
        // After stop, a reply with max-age=100 must not bring an upnp entry within 1 second.
        assertFalse(ui.await(1) { ui.events.last().toString().contains("upnp") })
        ui.call("startDiscovery")
        assertEquals(1, ui.nsd.getDiscoveryListeners(FlutterUi.TYPE)!!.size)
        ui.ssdpReply("192.168.1.9", "IpBridge/1.26.0", 100)
        assertTrue(ui.listed("upnp:001788fffe000009@192.168.1.9:80"))
    }

    @Test
    fun discoveryLogKeepsTheLast64LinesOldestFirst() {
        assertTrue(ui.await { (ui.call("getDiscoveryLog") as String).contains("UPnP: sending m-search") })
        assertEquals("", (ui.call("getDiscoveryLog") as String).lines().first())
        for (i in 0 until 100) ui.activity.log("line $i")
        val log = (ui.call("getDiscoveryLog") as String).lines()
        assertEquals(listOf("...") + (36 until 100).map { "line $it" } + "", log)
    }

    @Test
    fun sendEmailSharesTheTextAsAContentUri() {
        // Success is answered with an empty string.
        assertEquals("", ui.call("sendEmail", listOf("{\"name\":\"Bridge\"}")))
        val chooser = shadowOf(ui.activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        // The stream is a content URI of the app's provider, with the rest of its path after
        // "/tmp/".
        assertEquals("content://com.belvero.hue_config_viewer.provider", uri.toString().substringBeforeLast("/tmp/"))
        val text = ui.activity.contentResolver.openInputStream(uri)!!.use { it.readBytes().decodeToString() }
        // Reading the URI back gives exactly the text that was passed in.
        assertEquals("{\"name\":\"Bridge\"}", text)
    }

    @Test
    fun sendEmailAnswersBadArgumentsWithTheirMessage() {
        // Each bad argument shape is answered through success with a message, not as an error.
        assertEquals("sendEmail: kotlin MethodCall argument is null", ui.call("sendEmail"))
        assertEquals("sendEmail: kotlin MethodCall argument is not a List", ui.call("sendEmail", "text"))
        assertEquals("sendEmail: kotlin MethodCall argument is an empty List", ui.call("sendEmail", emptyList<String>()))
        assertEquals("sendEmail: kotlin MethodCall, 1st argument is null", ui.call("sendEmail", listOf(null)))
        assertEquals("sendEmail: kotlin MethodCall, 1st argument is not a String", ui.call("sendEmail", listOf(1)))
    }

    @Test
    fun deviceNameDoesNotRepeatTheBrand() {
        ShadowBuild.setManufacturer("Acme")
        ShadowBuild.setModel("Acme X1")
        // Model "Acme X1" already starts with the maker and comes back unchanged; model "X1" gets
        // "Acme " put in front.
        assertEquals("Acme X1", ui.call("getDeviceName"))
        ShadowBuild.setModel("X1")
        assertEquals("Acme X1", ui.call("getDeviceName"))
    }

    @Test
    fun unknownMethodIsNotImplemented() {
        // A method the handler doesn't know answers notImplemented, which FlutterUi turns into
        // this marker.
        assertEquals(FlutterUi.NOT_IMPLEMENTED, ui.call("getBridges"))
    }
}
