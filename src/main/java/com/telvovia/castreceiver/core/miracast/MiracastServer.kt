/*
 * Runs a Miracast (Wi-Fi Display) sink: a TCP RTSP server plus Wi-Fi Direct peer discovery, turned
 * on by start() and off by stop(). Both methods hold the object's lock and flip the volatile
 * isRunning flag, which the accept loop and each sender loop check on every pass. start() launches
 * one IO coroutine that binds the socket and accepts senders, and each sender gets a child
 * coroutine that reads RTSP requests and answers every one with 200 OK. A PLAY request loads a UDP
 * MPEG-2 TS item into the player on the main thread and then fires onMediaLoaded, while TEARDOWN
 * stops the player and ends that connection.
 */
package com.telvovia.castreceiver.core.miracast

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.NetworkInfo
import android.net.wifi.p2p.WifiP2pInfo
import android.net.wifi.p2p.WifiP2pManager
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.telvovia.castreceiver.core.cast.CastSessionManager
import com.telvovia.castreceiver.data.ReceiverPreferences
import com.telvovia.castreceiver.player.CastMediaItem
import com.telvovia.castreceiver.player.CastPlayerManager
import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.ServerSocket
import java.net.Socket
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MiracastServer(
    private val context: Context,
    private val rtspPort: Int = 7236,
    private val rtpUdpPort: Int = 19000,
    private val sessionManager: CastSessionManager,
    private val playerManager: CastPlayerManager,
    private val prefs: ReceiverPreferences
) {
    private val TAG = "MiracastServer"
    
    /**
     * Accept, readLine and read all block their thread, so every coroutine here runs on the IO
     * dispatcher. The SupervisorJob keeps a failed listen job from cancelling the scope, so a
     * later start() can still launch into it.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    
    /**
     * start() and stop() write this under the lock, but IO threads read it without the lock, so it
     * is volatile to make a stop() visible to them.
     */
    @Volatile
    var isRunning = false
        private set

    /**
     * The listen coroutine sets this once the bind succeeds, and stopRtspServer() clears it.
     */
    private var serverSocket: ServerSocket? = null
    /**
     * The per-sender coroutines are children of this job, so cancelling it cancels them too.
     */
    private var listenJob: Job? = null
    // Open sender connections: a blocking readLine ignores cancellation, so stopRtspServer() closes them.
    private val clients = ConcurrentHashMap.newKeySet<Socket>()

    // Wi-Fi Direct (P2P) related properties
    private var p2pManager: WifiP2pManager? = null
    private var p2pChannel: WifiP2pManager.Channel? = null
    private var p2pReceiver: BroadcastReceiver? = null
    
    // Callback invoked after a Miracast stream has been loaded into the player
    var onMediaLoaded: ((CastMediaItem) -> Unit)? = null

    /**
     * If the receiver is already running this returns at once, so a second call opens no second
     * socket or receiver. The flag is set before startRtspServer() because the accept loop exits
     * as soon as it reads false.
     */
    @Synchronized
    fun start() {
        if (isRunning) return
        isRunning = true
        
        // 1. Start de RTSP server voor de WFD handshake
        startRtspServer()
        
        // 2. Start Wi-Fi Direct P2P discovery
        startP2pDiscovery()
    }

    /**
     * The flag is cleared first because closing the server socket makes a blocked accept() throw.
     * With the flag already false, the listen coroutine's catch does not log that as an error.
     */
    @Synchronized
    fun stop() {
        if (!isRunning) return
        isRunning = false
        
        // Stop Wi-Fi Direct discovery
        stopP2pDiscovery()
        
        // Stop RTSP server
        stopRtspServer()
        
        sessionManager.log("⏹️ Miracast (Wi-Fi Display) Receiver gestopt")
    }

    private fun startRtspServer() {
        // The caller returns at once, and the bind and every accept happen on an IO thread. A bind
        // failure, such as the port being in use, lands in the catch below.
        listenJob = scope.launch {
            try {
                serverSocket = ServerSocket(rtspPort).apply {
                    reuseAddress = true
                }
                sessionManager.log("📶 Miracast (Wi-Fi Display) RTSP server gestart op poort $rtspPort")

                // isActive goes false when stopRtspServer() cancels this job, and isRunning goes
                // false when stop() clears it. Either one ends the loop before the next accept.
                while (isActive && isRunning) {
                    // When stopRtspServer() closes the socket, accept() throws instead of
                    // returning, and that leaves the loop through the catch.
                    val client = serverSocket?.accept() ?: break
                    // The socket is recorded before its handler starts so stopRtspServer() can
                    // close it. The handler removes it in its own finally.
                    clients += client
                    // As a child of the listen job, each sender is served alongside the others
                    // while the loop goes back to accept().
                    launch {
                        handleRtspClient(client)
                    }
                }
            } catch (e: Exception) {
                // After stop() the exception is the expected result of closing the socket, so only
                // a failure while still running is logged.
                if (isRunning) {
                    sessionManager.log("❌ Miracast RTSP fout: ${e.message}")
                }
            } finally {
                // Under the lock that start() and stop() hold, so neither runs halfway through this.
                synchronized(this@MiracastServer) {
                    // A stop() that came before the bind found no socket to close, so the bound one is closed here.
                    if (!isRunning) serverSocket?.close()
                    // A run that failed stops the receiver; one that stop() cancelled leaves alone a server that
                    // start() has begun again.
                    if (isActive) stop()
                }
            }
        }
    }

    /**
     * Closing the socket first unblocks accept(), which ignores cancellation. The job is cancelled
     * next, and then each sender socket is closed so its blocked read throws.
     */
    private fun stopRtspServer() {
        try {
            serverSocket?.close()
            serverSocket = null
        } catch (e: Exception) {}
        listenJob?.cancel()
        listenJob = null
        clients.forEach { runCatching { it.close() } }
    }

    /**
     * The connection ends on end of stream, TEARDOWN, a malformed request line, an I/O error or a
     * stop. The finally then closes the socket and removes it from clients.
     */
    private suspend fun handleRtspClient(client: Socket) = withContext(Dispatchers.IO) {
        val clientIp = client.inetAddress.hostAddress ?: "onbekend"
        sessionManager.log("📶 Miracast zender verbonden: $clientIp")
        
        try {
            val reader = BufferedReader(InputStreamReader(client.getInputStream()))
            val writer = BufferedWriter(OutputStreamWriter(client.getOutputStream()))
            
            // PLAY and TEARDOWN replies echo this value until a SETUP on the same connection
            // replaces it.
            var sessionId = "12345678"
            
            var keepAlive = true
            // A stop() lets the request in progress finish, and the next pass sees the flag and
            // leaves.
            while (keepAlive && client.isConnected && !client.isClosed && isRunning) {
                // Parse RTSP Request headers
                val requestHeader = mutableListOf<String>()
                val firstLine = reader.readLine() ?: break
                if (firstLine.isEmpty()) continue
                
                requestHeader.add(firstLine)
                var contentLength = 0
                
                while (true) {
                    val line = reader.readLine()
                    if (line == null || line.isEmpty()) break
                    requestHeader.add(line)
                    if (line.startsWith("Content-Length:", ignoreCase = true)) {
                        // A value that is not a number gives 0, so no body is read.
                        contentLength = line.substringAfter(":").trim().toIntOrNull() ?: 0
                    }
                }

                // Lees eventuele body (zoals GET_PARAMETER waardes)
                var body = ""
                if (contentLength > 0) {
                    val bodyBuilder = StringBuilder()
                    // For a Content-Length of 20000, each read asks for at most 8192, 8192 and
                    // then 3616 chars. It stops early if the stream ends and keeps what arrived.
                    val buffer = CharArray(minOf(contentLength, 8192))
                    var totalRead = 0
                    while (totalRead < contentLength) {
                        val read = reader.read(buffer, 0, minOf(buffer.size, contentLength - totalRead))
                        if (read == -1) break
                        bodyBuilder.append(buffer, 0, read)
                        totalRead += read
                    }
                    body = bodyBuilder.toString()
                }

                // Extract command type en CSeq
                val firstLineParts = requestHeader[0].split(" ")
                // The request line needs a method, a URI and a version, so a line like "OPTIONS *"
                // ends the connection unanswered.
                if (firstLineParts.size < 3) break
                
                val method = firstLineParts[0].uppercase(Locale.US)
                val resourcePath = firstLineParts[1]
                val headers = parseHeaderMap(requestHeader)
                // parseHeaderMap() lower-cases header names, so "CSeq" matches here. A request
                // without one is answered with CSeq 1.
                val cseq = headers["cseq"] ?: "1"

                Log.d(TAG, "[$clientIp] RTSP $method (CSeq=$cseq)")

                // Every branch writes its 200 OK with the request's CSeq and flushes it. PLAY and
                // TEARDOWN touch the player only after that flush.
                when (method) {
                    "OPTIONS" -> {
                        val res = "RTSP/1.0 200 OK\r\n" +
                                  "CSeq: $cseq\r\n" +
                                  "Public: org.wfa.wfd1.0, GET_PARAMETER, SET_PARAMETER, org.wfa.wfd1.0.uibc, intel.widi.version\r\n\r\n"
                        writer.write(res)
                        writer.flush()
                    }
                    "GET_PARAMETER" -> {
                        // Bouw de Wi-Fi Display parameters terug naar de zender
                        val responseBody = buildGetParameterResponse()
                        val res = "RTSP/1.0 200 OK\r\n" +
                                  "CSeq: $cseq\r\n" +
                                  "Content-Type: text/parameters\r\n" +
                                  "Content-Length: ${responseBody.toByteArray(Charsets.UTF_8).size}\r\n\r\n" +
                                  responseBody
                        writer.write(res)
                        writer.flush()
                    }
                    "SET_PARAMETER" -> {
                        // Zender vraagt Wi-Fi Display instellingen aan te passen of stuurt een trigger
                        val res = "RTSP/1.0 200 OK\r\n" +
                                  "CSeq: $cseq\r\n\r\n"
                        writer.write(res)
                        writer.flush()
                        
                        // Als trigger_method: SETUP wordt meegegeven, meld dat de stream wordt voorbereid
                        if (body.contains("wfd_trigger_method: SETUP", ignoreCase = true)) {
                            sessionManager.log("📶 Miracast stream voorbereiden...")
                        }
                    }
                    "SETUP" -> {
                        // Koppel de RTP stream op onze zelfgedefinieerde UDP poort
                        sessionId = "98765432"
                        // A Transport of "RTP/AVP/UDP;unicast;client_port=19000-19001" yields
                        // "19000-19001". With no Transport header, the local RTP port is used
                        // instead.
                        val clientPort = headers["transport"]?.substringAfter("client_port=")?.substringBefore(";") ?: rtpUdpPort.toString()
                        
                        val res = "RTSP/1.0 200 OK\r\n" +
                                  "CSeq: $cseq\r\n" +
                                  "Session: $sessionId;timeout=60\r\n" +
                                  "Transport: RTP/AVP/UDP;unicast;client_port=$rtpUdpPort;server_port=$clientPort\r\n\r\n"
                        writer.write(res)
                        writer.flush()
                        sessionManager.log("📶 Miracast RTP transport gekoppeld op UDP poort $rtpUdpPort")
                    }
                    "PLAY" -> {
                        // De video stream is nu gelinkt, laad de UDP stream in de speler
                        val res = "RTSP/1.0 200 OK\r\n" +
                                  "CSeq: $cseq\r\n" +
                                  "Session: $sessionId\r\n\r\n"
                        writer.write(res)
                        writer.flush()
                        
                        sessionManager.log("🎬 Miracast schermweergave actief van $clientIp")
                        
                        // Koppel de speler aan de UDP mpeg2ts stream
                        val mediaItem = CastMediaItem(
                            contentId = "udp://0.0.0.0:$rtpUdpPort",
                            contentType = "video/mp2t", // MPEG-2 Transport Stream
                            title = "Draadloos Scherm (Miracast)",
                            subtitle = "Gekoppeld vanaf $clientIp",
                            protocol = "Miracast"
                        )
                        
                        // This handler runs on an IO thread, so the player load and the callback
                        // are posted to the main looper. They run there in that order.
                        Handler(Looper.getMainLooper()).post {
                            playerManager.loadMedia(mediaItem, autoplay = true)
                            onMediaLoaded?.invoke(mediaItem)
                        }
                    }
                    "TEARDOWN" -> {
                        val res = "RTSP/1.0 200 OK\r\n" +
                                  "CSeq: $cseq\r\n" +
                                  "Session: $sessionId\r\n\r\n"
                        writer.write(res)
                        writer.flush()
                        playerManager.stop()
                        sessionManager.log("📶 Miracast sessie beëindigd door zender")
                        // Ending the loop makes the finally close the socket.
                        keepAlive = false
                    }
                    else -> {
                        // Stuur 200 OK terug voor andere onbekende wfd methodes om de handshake gaande te houden
                        val res = "RTSP/1.0 200 OK\r\n" +
                                  "CSeq: $cseq\r\n\r\n"
                        // Any other method still gets a bare 200 OK so the exchange goes on.
                        writer.write(res)
                        writer.flush()
                    }
                }
            }
        } catch (e: Exception) {
            Log.d(TAG, "Miracast client verbroken: ${e.message}")
        } finally {
            try { client.close() } catch (e: Exception) {}
            clients -= client
        }
    }

    /**
     * The same text is returned whatever the request body asked for; only the RTP port and the
     * device name vary. Each line ends with CRLF, and those bytes count toward the Content-Length.
     */
    private fun buildGetParameterResponse(): String {
        // Dit zijn de hardcoded instellingen voor de Wi-Fi Display compatibel handshake
        return "wfd_video_formats: 00 00 02 02 00000040 00000000 00000000 00 0000 0000 00 none none\r\n" +
               "wfd_audio_codecs: AAC 00000001 00\r\n" +
               "wfd_client_rtp_ports: RTP/AVP/UDP;unicast $rtpUdpPort 0 mode=play\r\n" +
               "wfd_content_protection: none\r\n" +
               "wfd_uibc_capability: input_category_list=GENERIC; generic_input_type_list=KEYBOARD, MOUSE, SINGLETOUCH; hidc_input_type_list=none; port=none\r\n" +
               "intel_sink_version: 1.0.0\r\n" +
               "intel_friendly_name: ${prefs.deviceName}\r\n"
    }

    /**
     * The request line at index 0 is skipped, and lines with no colon are dropped. Each line
     * splits at its first colon, so "Transport: a:b" keeps "a:b" as its value, and a repeated name
     * keeps its last value.
     */
    private fun parseHeaderMap(headers: List<String>): Map<String, String> {
        val map = mutableMapOf<String, String>()
        for (i in 1 until headers.size) {
            val line = headers[i]
            val idx = line.indexOf(':')
            if (idx != -1) {
                map[line.substring(0, idx).trim().lowercase(Locale.US)] = line.substring(idx + 1).trim()
            }
        }
        return map
    }

    @Suppress("MissingPermission")
    private fun startP2pDiscovery() {
        try {
            // If the service is missing this is null, and the safe calls below skip the channel
            // and discovery while the receiver is still registered.
            p2pManager = context.getSystemService(Context.WIFI_P2P_SERVICE) as? WifiP2pManager
            p2pChannel = p2pManager?.initialize(context, Looper.getMainLooper(), null)
            
            val intentFilter = IntentFilter().apply {
                addAction(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION)
                addAction(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION)
                addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION)
                addAction(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION)
            }
            
            // Of the four actions in the filter, only connection changes are acted on. Once a
            // group forms, the group owner's address is fetched and logged.
            p2pReceiver = object : BroadcastReceiver() {
                override fun onReceive(c: Context?, intent: Intent?) {
                    when (intent?.action) {
                        WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION -> {
                            val networkInfo = intent.getParcelableExtra<NetworkInfo>(WifiP2pManager.EXTRA_NETWORK_INFO)
                            if (networkInfo?.isConnected == true) {
                                p2pManager?.requestConnectionInfo(p2pChannel) { info: WifiP2pInfo? ->
                                    if (info != null && info.groupFormed) {
                                        sessionManager.log("📶 Wi-Fi Direct P2P verbinding gevormd: ${info.groupOwnerAddress?.hostAddress}")
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // If a later step throws, the receiver stays registered, and stopP2pDiscovery() still
            // unregisters it.
            context.registerReceiver(p2pReceiver, intentFilter)
            
            // Start peer discovery
            p2pChannel?.also { channel ->
                p2pManager?.discoverPeers(channel, object : WifiP2pManager.ActionListener {
                    override fun onSuccess() {
                        Log.d(TAG, "Wi-Fi P2P peer discovery gestart")
                    }
                    override fun onFailure(code: Int) {
                        Log.d(TAG, "Wi-Fi P2P discovery mislukt: code $code")
                    }
                })
            }
        } catch (e: Exception) {
            Log.w(TAG, "Wi-Fi Direct P2P niet beschikbaar of permissie ontbreekt", e)
        }
    }

    @Suppress("MissingPermission")
    private fun stopP2pDiscovery() {
        try {
            // On Android, unregistering a receiver that is not registered throws, hence the guard.
            // Clearing the field afterwards means a repeated stop does not try again.
            p2pReceiver?.let { context.unregisterReceiver(it) }
        } catch (e: Exception) {}
        p2pReceiver = null
        try {
            p2pChannel?.also { channel ->
                p2pManager?.stopPeerDiscovery(channel, null)
            }
        } catch (e: Exception) {}
        // Both fields are cleared, so the next start() fetches the service and opens a new
        // channel.
        p2pChannel = null
        p2pManager = null
    }
}
