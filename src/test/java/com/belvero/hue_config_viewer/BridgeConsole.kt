package com.belvero.hue_config_viewer

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

/**
 * The start: runs the app under Robolectric and plays its Flutter UI on the console. Prints each
 * event of the bridge list stream. Each typed line "<method> [text]" calls that method on the method
 * channel, the text passed as a one-element list, and prints the reply; "found <name> <ip> <port>
 * <bridgeid>" and "lost <name>" feed an mDNS service to the app's NsdManager. End of input ends it.
 *
 *     mvn -q test -Dtest=BridgeConsole -DforkCount=0
 */
@RunWith(RobolectricTestRunner::class)
class BridgeConsole {
    @Test
    fun run() {
        val ui = FlutterUi()
        ui.listen { println("event: $it") }
        val lines = LinkedBlockingQueue<List<String>>()
        thread(isDaemon = true) {
            System.`in`.bufferedReader().forEachLine { lines.put(it.trim().split(" ", limit = 2)) }
            lines.put(emptyList())
        }
        while (true) {
            val words = lines.poll(100, TimeUnit.MILLISECONDS)
            ui.idle()
            when {
                words == null -> {}
                words.isEmpty() -> break
                words[0] == "" -> {}
                words[0] == "found" -> {
                    val (name, ip, port, bridgeId) = words[1].split(" ")
                    ui.found(name)
                    ui.resolve(name, ip, port.toInt(), bridgeId)
                }
                words[0] == "lost" -> ui.lost(words[1])
                else -> println("reply: " + ui.call(words[0], words.getOrNull(1)?.let { listOf(it) }))
            }
            System.out.flush()
        }
        ui.controller.destroy()
    }
}
