package com.belvero.hue_config_viewer

import java.net.DatagramPacket
import java.net.InetAddress
import java.net.MulticastSocket
import java.net.NetworkInterface
import java.nio.charset.Charset
import java.util.Timer
import java.util.TimerTask
import kotlin.concurrent.thread

class UpnpBridgeFinder(private val reportResult: BridgeReporter) {
    private val MULTICAST_ADDRESS = byteArrayOf(239.toByte(), 255.toByte(), 255.toByte(), 250.toByte())
    private val SSDP_PORT = 1900
    private val bufferSize = 1024

    @Volatile private var stopped = false
    private var expiryTask: TimerTask?
    private var expiryTimer: Timer?
    private var socket: MulticastSocket?
    private var bridgeLifetimes = HashMap<String, Int>()


    init {
        val requestBytes = ("M-SEARCH * HTTP/1.1\r\n" +
                "HOST: 239.255.255.250:1900\r\n" +
                "MAN: \"ssdp:discover\"\r\n" +
                "MX: 3\r\n" +
                "ST: upnp:rootdevice\r\n" +
                "\r\n").toByteArray()
        val group = InetAddress.getByAddress(MULTICAST_ADDRESS)
        val s = MulticastSocket(SSDP_PORT)

        try {
            s.loopbackMode = false
            s.timeToLive = 64
            s.reuseAddress = true
            s.broadcast = true
            s.trafficClass = 4 // IPTOS_RELIABILITY
            // The system property hue.ssdp.interface (e.g. "lo") names the interface to join and send on.
            System.getProperty("hue.ssdp.interface")?.let { s.networkInterface = NetworkInterface.getByName(it) }
            s.joinGroup(group)
        } catch (e: Exception) {
            // Only logged; the threads below still run on this socket.
            reportResult.log("UPnP: multicast socket set-up failure")
        }

        thread(start = true) {

            var abort = false
            var exceptionSum = 0
            while (!stopped && !abort) {
                val recvBuf = ByteArray(bufferSize)
                val receivePacket = DatagramPacket(recvBuf, recvBuf.size)
                try {
                    s.receive(receivePacket)
                    // A reply received after stop, before the socket closes, is dropped.
                    if (!stopped) parseResponse(String(receivePacket.data, Charset.forName("US-ASCII")))
                } catch (e: Exception) {
                    // stop closes the socket, which ends a blocked receive.
                    if (stopped) break
                    reportResult.log("Exception, cannot receive UPnP messages")
                    exceptionSum++
                    if (exceptionSum >= 50) {
                        reportResult.log("Aborting UPnP receive thread")
                        reportResult.showError("Exceptions thrown when tying to receive UPnP messages to find a bridge, are you connected to a WiFi network?")
                        abort = true
                    }
                }
            }
        }

        thread(start = true) {

            // This gives the receive thread time to start listening before the M-SEARCH goes out.
            Thread.sleep(100)

            reportResult.log("UPnP: sending m-search")
            try {
                val sendPacket = DatagramPacket(requestBytes, requestBytes.size, group, SSDP_PORT)
                s.send(sendPacket)
            } catch (e: Exception) {
                // stop may close the socket before the M-SEARCH goes out.
                if (stopped) return@thread
                reportResult.showError("Exception thrown when sending UPnP message to find a bridge, are you connected to a WiFi network?")
                reportResult.log("Exception, cannot send UPnP m-search")
            }
        }

        val timer = Timer("UpnpTimers", true)
        val task = object : TimerTask() {
            override fun run() {
                decrementLifetimes()
            }
        }
        timer.scheduleAtFixedRate(task, 1000, 1000)
        expiryTask = task
        expiryTimer = timer
        socket = s
        bridgeLifetimes = HashMap<String, Int>()
    }

    // Split on new lines or ':'
    private fun parseResponse(data: String) {
        val headers = HashMap<String, List<String>>()
        try {

            // Quit early if not Philips Hue
            if (!data.contains("IpBridge")) return

            // Tokenise the HTTP-style headers
            data.split("\n").forEach {
                // A limit of 2 keeps values that contain ':' whole, such as URLs.
                val nameAndValue = it.split(":".toRegex(), 2)
                if (nameAndValue.size > 1) {
                    headers[nameAndValue[0]] = nameAndValue[1].trim().split("[ =:/]".toRegex())
                }
            }

            // CACHE-CONTROL "max-age=1800" splits into ["max-age", "1800"], so index 1 is the age
            // in seconds.
            val maxAge = headers["CACHE-CONTROL"]?.get(1)?.toInt() ?: 0
            val address = headers["LOCATION"]?.get(3) ?: ""
            val bridgeId = headers["hue-bridgeid"]?.get(0)?.lowercase() ?: ""
            // SERVER "OS/x UPnP/y IpBridge/z" splits into ["OS", "x", "UPnP", "y", "IpBridge",
            // "z"], so index 4 names the product.
            val isHue = headers["SERVER"]?.get(4) == "IpBridge"

            // Record the bridge and refresh its time to live
            if (isHue && address != "" && maxAge > 0) {
                registerBridge(address, bridgeId, maxAge)
            }
        } catch (e: Exception) {
            // Response not well-formed enough to parse; ignore it
        }
    }


    private fun registerBridge(address: String, bridgeId: String, maxAge: Int) {
        synchronized(this) {
            // Log if first time seen
            if (!bridgeLifetimes.containsKey(address)) {
                reportResult.log("UPnP: $bridgeId@$address")
                // The "upnp-" prefix plus address must match the key passed to removeBridge on
                // expiry.
                reportResult.addBridge("upnp-" + address, "upnp", address, 80, bridgeId)
            }
            // Update the time to live for this bridge to twice the advertised max-age
            bridgeLifetimes[address] = 2 * maxAge
        }
    }


    // Called once a second, causes all bridge's time to lives to reduce by one and to be lost if they reach zero
    private fun decrementLifetimes() {
        synchronized(this) {
            val inLifetimes = bridgeLifetimes
            bridgeLifetimes = HashMap<String, Int>()
            for ((k, v) in inLifetimes) {
                if (v > 1) bridgeLifetimes[k] = v - 1
                else {
                    reportResult.log("UPnP: time to live expired: $k")
                    reportResult.removeBridge("upnp-" + k)
                }
            }
        }
    }

    fun stop() {
        stopped = true
        expiryTask?.cancel()
        expiryTask = null
        expiryTimer?.cancel()
        socket?.close()
    }
}
