package com.belvero.hue_config_viewer

import android.net.wifi.WifiManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** J1: the app's start and shutdown. */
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
        assertEquals(1, wifi.activeLockCount)
        assertEquals(1, ui.nsd.getDiscoveryListeners(FlutterUi.TYPE)!!.size)
        ui.listen()
        assertEquals(listOf(""), ui.events)
        assertEquals("robolectric", ui.call("getDeviceName"))
        ui.controller.destroy()
        assertEquals(0, wifi.activeLockCount)
        assertTrue(ui.nsd.getDiscoveryListeners(FlutterUi.TYPE).isNullOrEmpty())
    }
}
