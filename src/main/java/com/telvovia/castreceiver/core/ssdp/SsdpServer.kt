/*
 * Answers SSDP M-SEARCH discovery queries over UDP multicast, so DIAL and DLNA clients can find
 * this receiver's HTTP description documents. start() launches a coroutine on the IO dispatcher
 * that binds a socket on port 1900, joins the multicast group on each usable interface, and loops
 * receiving datagrams. Each datagram goes to handleSearchPacket, which unicasts HTTP-style replies
 * back to the sender. stop() clears isRunning, closes the socket and cancels the job. start(),
 * stop() and the loop's finally block all lock the server instance, so changes to isRunning and
 * multicastSocket never interleave.
 */
package com.telvovia.castreceiver.core.ssdp

import android.content.Context
import android.util.Log

import com.telvovia.castreceiver.core.cast.CastSessionManager
import com.telvovia.castreceiver.core.utils.NetworkUtils
import com.telvovia.castreceiver.data.ReceiverPreferences

import java.net.DatagramPacket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.MulticastSocket
import java.net.NetworkInterface
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * httpPort is used only to build LOCATION URLs; the SSDP port itself is fixed.
 */
class SsdpServer(
    private val context: Context,
    private val httpPort: Int = 8008,
    private val sessionManager: CastSessionManager,
    private val prefs: ReceiverPreferences
) {
    private val TAG = "SsdpServer"
    private val SSDP_ADDR = "239.255.255.250"
    private val SSDP_PORT = 1900
    /**
     * Written by the server coroutine and cleared by stop(); it is null before binding and after a
     * stop.
     */
    private var multicastSocket: MulticastSocket? = null
    private var serverJob: Job? = null
    /**
     * The receive loop reads this on an IO thread while start() and stop() write it under the
     * lock, so it is volatile for the loop to see changes.
     */
    @Volatile
    var isRunning = false
        private set

    /**
     * The scope itself is never cancelled; each run's Job is kept in serverJob, so stop() cancels
     * only that run.
     */
    private val scope = CoroutineScope(Dispatchers.IO)

    private fun getLocalIpAddress(): String {
        return NetworkUtils.getLocalIpAddress(context)
    }

    @Synchronized
    fun start() {
        if (isRunning) return
        // Set before launching, so a second start() returns early even while the coroutine is
        // still binding.
        isRunning = true
        serverJob = scope.launch {
            try {
                val group = InetAddress.getByName(NetworkUtils.multicastGroup(SSDP_ADDR))
                // Created unbound so reuseAddress can be set before bind; the option has no effect
                // once the socket is bound.
                val socket = MulticastSocket(null)
                // Stored at once, so a failed bind or a stop() from now on closes it.
                multicastSocket = socket
                socket.reuseAddress = true
                // Binds the wildcard address on port 1900, so both multicast queries and unicast
                // datagrams to that port arrive.
                socket.bind(InetSocketAddress(SSDP_PORT))
                
                // Join group on all active, non-loopback, multicast-capable interfaces
                val interfaces = NetworkInterface.getNetworkInterfaces()
                while (interfaces.hasMoreElements()) {
                    val netIf = interfaces.nextElement()
                    if (netIf.isUp && !netIf.isLoopback && netIf.supportsMulticast()) {
                        try {
                            socket.joinGroup(InetSocketAddress(group, SSDP_PORT), netIf)
                        } catch (e: Exception) {
                            // Ignore failures on specific interfaces
                        }
                    }
                }

                sessionManager.log("📡 SSDP/DIAL Responder actief op $SSDP_ADDR:$SSDP_PORT")

                // Datagrams longer than 2048 bytes are truncated to the buffer size.
                val buffer = ByteArray(2048)
                val packet = DatagramPacket(buffer, buffer.size)

                // After stop(), a blocked receive() ends by throwing once the socket is closed,
                // rather than by this condition being rechecked.
                while (isActive && isRunning) {
                    socket.receive(packet)
                    val data = String(packet.data, 0, packet.length)
                    val senderAddr = packet.address
                    
                    handleSearchPacket(data, senderAddr, packet.port, socket)
                }
            } catch (e: Exception) {
                // An exception after stop() is the expected result of closing the socket, so it is
                // logged only while the server still counts as running.
                if (isRunning) {
                    Log.e(TAG, "SSDP server loop error: ${e.message}")
                }
            } finally {
                // A stop() that came before the socket was stored found none to close, so it is
                // closed here. Resets isRunning after any failure so start() can run again; a run
                // that stop() cancelled leaves alone a server that start() has begun again.
                // Under the lock that start() and stop() hold, so neither runs halfway through this.
                synchronized(this@SsdpServer) {
                    if (!isRunning) multicastSocket?.close()
                    // stop() can be entered here while this block already holds the lock, because
                    // JVM monitors are reentrant.
                    if (isActive) stop()
                }
            }
        }
    }

    /**
     * Reads the ST header of an M-SEARCH and sends zero or more replies: DLNA ones for renderer
     * and service targets, and a DIAL one for DIAL, root or ssdp:all.
     */
    private fun handleSearchPacket(data: String, senderAddr: InetAddress, senderPort: Int, socket: MulticastSocket) {
        // Only process M-SEARCH queries
        if (!data.startsWith("M-SEARCH")) return

        var searchTarget: String? = null
        val lines = data.split("\r\n", "\n")
        for (line in lines) {
            // Header names match case-insensitively; if ST appears more than once, the last one
            // wins.
            val upperLine = line.uppercase(Locale.US)
            if (upperLine.startsWith("ST:")) {
                // Takes the text after "ST:" and trims it, so "st:  ssdp:all " gives "ssdp:all".
                searchTarget = line.substring(3).trim()
            }
        }

        // Queries without an ST header get no reply, and replies are sent at once, whatever the
        // query's MX value.
        if (searchTarget == null) return

        val isDialTarget = searchTarget == "urn:dial-multiscreen-org:service:dial:1" ||
                               searchTarget == "urn:dial-multiscreen-org:device:dial:1" ||
                               searchTarget == "ssdp:all" ||
                               searchTarget == "upnp:rootdevice"
                               
        // ConnectionManager is answered only when it is asked for by name, because it is not in
        // the ssdp:all list below.
        val isDlnaTarget = searchTarget == "urn:schemas-upnp-org:device:MediaRenderer:1" ||
                           searchTarget == "urn:schemas-upnp-org:service:AVTransport:1" ||
                           searchTarget == "urn:schemas-upnp-org:service:RenderingControl:1" ||
                           searchTarget == "urn:schemas-upnp-org:service:ConnectionManager:1"

        val localIp = getLocalIpAddress()
        val udn = "uuid:${prefs.deviceId}"
        // A new formatter is built for each packet because SimpleDateFormat is not thread-safe; it
        // yields a GMT date with US-locale day and month names.
        val sdf = SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US)
        sdf.timeZone = TimeZone.getTimeZone("GMT")
        val dateStr = sdf.format(Date())

        // 1. Send DLNA MediaRenderer responses if searched for DLNA targets
        if (isDlnaTarget || searchTarget == "ssdp:all") {
            // ssdp:all matches both branches, so it gets three DLNA replies here plus the DIAL one
            // below, four datagrams in all. A specific DLNA target gets a single reply that echoes
            // its ST.
            val targetsToRespond = if (searchTarget == "ssdp:all") {
                listOf(
                    "urn:schemas-upnp-org:device:MediaRenderer:1",
                    "urn:schemas-upnp-org:service:AVTransport:1",
                    "urn:schemas-upnp-org:service:RenderingControl:1"
                )
            } else {
                listOf(searchTarget)
            }

            for (targetST in targetsToRespond) {
                // USN joins the UDN and the target with "::", as in
                // uuid:<deviceId>::urn:schemas-upnp-org:service:AVTransport:1.
                val dlnaResponse = "HTTP/1.1 200 OK\r\n" +
                        "CACHE-CONTROL: max-age=1800\r\n" +
                        "DATE: $dateStr\r\n" +
                        "EXT:\r\n" +
                        "LOCATION: http://${localIp}:${httpPort}/upnp/description.xml\r\n" +
                        "SERVER: Android/12 UPnP/1.0 DLNADOC/1.50 CastReceiver/1.0\r\n" +
                        "ST: $targetST\r\n" +
                        "USN: $udn::$targetST\r\n\r\n"
                        
                val responseBytes = dlnaResponse.toByteArray()
                val responsePacket = DatagramPacket(responseBytes, responseBytes.size, senderAddr, senderPort)
                // Send failures are swallowed so the remaining targets in the list are still
                // answered.
                try {
                    socket.send(responsePacket)
                    sessionManager.log("📡 SSDP DLNA beantwoord voor ${senderAddr.hostAddress} ($targetST)")
                } catch (e: Exception) {
                    // Ignore
                }
            }
        }

        // 2. Respond with classic DIAL response if searched for standard DIAL or root
        if (isDialTarget) {
            // Update ST if searching for root or ssdp:all
            if (searchTarget == "ssdp:all" || searchTarget == "upnp:rootdevice") {
                // Root and ssdp:all queries are answered with the DIAL service type, so ST and USN
                // name dial:1 rather than echoing the query; a DIAL device query is echoed as is.
                searchTarget = "urn:dial-multiscreen-org:service:dial:1"
            }

            // LOCATION here names the DIAL device description, a different path from the DLNA
            // replies.
            val responseString = "HTTP/1.1 200 OK\r\n" +
                    "CACHE-CONTROL: max-age=1800\r\n" +
                    "DATE: $dateStr\r\n" +
                    "EXT:\r\n" +
                    "LOCATION: http://${localIp}:${httpPort}/ssdp/device-desc.xml\r\n" +
                    "SERVER: Linux/3.14.0 UPnP/1.0 CastReceiver/1.0\r\n" +
                    "ST: $searchTarget\r\n" +
                    "USN: $udn::$searchTarget\r\n" +
                    "BOOTID.UPNP.ORG: 1\r\n" +
                    "CONFIGID.UPNP.ORG: 1\r\n\r\n"

            val responseBytes = responseString.toByteArray()
            val responsePacket = DatagramPacket(responseBytes, responseBytes.size, senderAddr, senderPort)
            try {
                socket.send(responsePacket)
                sessionManager.log("💬 SSDP M-SEARCH beantwoord voor ${senderAddr.hostAddress} ($searchTarget)")
            } catch (e: Exception) {
                Log.e(TAG, "Error sending SSDP response", e)
            }
        }
    }

    /**
     * Returns at once when the server is not running. The socket is closed before the job is
     * cancelled because cancellation alone does not interrupt the blocking receive() call.
     */
    @Synchronized
    fun stop() {
        if (!isRunning) return
        isRunning = false
        try {
            multicastSocket?.close()
            multicastSocket = null
        } catch (e: Exception) {
            Log.e(TAG, "Error closing multicast socket", e)
        }
        // serverJob is cancelled but not cleared, and the next start() replaces it.
        serverJob?.cancel()
        sessionManager.log("⏹️ SSDP/DIAL Responder gestopt")
    }
}
