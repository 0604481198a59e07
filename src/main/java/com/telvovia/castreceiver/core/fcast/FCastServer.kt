/*
 * Runs an FCast receiver: a TCP listener on an IO coroutine scope accepts sender sockets, and each
 * socket gets its own coroutine that reads length-prefixed frames and turns them into calls on the
 * player manager. Replies and state reports go back over the same sockets: a version and volume
 * frame on connect, a pong per ping, and a playback update broadcast about once a second while
 * media is loaded. The isRunning flag and the clients map are shared by the accept loop, the
 * update loop and every connection loop, and all of them stop once the flag turns false. start()
 * and stop() lock on the server instance, and start() also advertises the service over NSD.
 */
package com.telvovia.castreceiver.core.fcast

import com.telvovia.castreceiver.core.sender.CastSenderClient
import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.util.Log
import com.telvovia.castreceiver.core.cast.CastSessionManager
import com.telvovia.castreceiver.data.ReceiverPreferences
import com.telvovia.castreceiver.player.CastMediaItem
import com.telvovia.castreceiver.player.CastPlayerManager
import com.telvovia.castreceiver.player.PlaybackState
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.EOFException
import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Implementeert het FCast-protocol als ontvanger.
 *
 * **Framing.** Kaders gebruiken het vaste formaat
 * `[uint32 length little-endian][uint8 opcode][body]`, waarbij `length`
 * opcode + body omvat. De body is (optioneel) UTF-8 JSON; opcodes 12/13
 * (ping/pong) hebben geen body.
 *
 * **Opcodes die wij ontvangen:** Play(1), Pause(2), Resume(3), Stop(4),
 * Seek(5), SetVolume(8), SetSpeed(10), Version(11), Ping(12), Pong(13).
 * **Die wij verzenden:** Version(11), Pong(13), PlaybackUpdate(6),
 * VolumeUpdate(7), PlaybackError(9).
 *
 * **Ontdekking.** Aangekondigd via het DNS-SD-type `_fcast._tcp`.
 */
class FCastServer(
    private val context: Context,
    private val port: Int = 46899,
    private val sessionManager: CastSessionManager,
    private val playerManager: CastPlayerManager,
    private val prefs: ReceiverPreferences
) {

    private val TAG = "FCastServer"

    /**
     * Because of the SupervisorJob, a failing client or broadcast coroutine does not cancel the
     * accept loop or the other clients.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    private var serverSocket: ServerSocket? = null
    private var serverJob: Job? = null

    /**
     * Written under the instance lock but read without it by the accept, update and connection
     * loops on IO threads, so it must be volatile to stop those loops promptly.
     */
    @Volatile
    var isRunning = false
        private set

    private var nsdManager: NsdManager? = null
    private var registrationListener: NsdManager.RegistrationListener? = null

    /** Aangeroepen wanneer een item via FCast wordt geladen. */
    var onMediaLoaded: ((CastMediaItem) -> Unit)? = null

    /** Verbonden clients, geïndexeerd op uniek id. */
    private val clients = ConcurrentHashMap<String, ClientConnection>()

    private var stateJob: Job? = null

    companion object {
        /**
         * Sent as a Long in the "version" field, both on connect and in reply to a Version
         * request.
         */
        private const val PROTOCOL_VERSION = 2L

        // Opcodes
        private const val OP_PLAY = 1
        private const val OP_PAUSE = 2
        private const val OP_RESUME = 3
        private const val OP_STOP = 4
        private const val OP_SEEK = 5
        private const val OP_PLAYBACK_UPDATE = 6
        private const val OP_VOLUME_UPDATE = 7
        private const val OP_SET_VOLUME = 8
        private const val OP_PLAYBACK_ERROR = 9
        private const val OP_SET_SPEED = 10
        private const val OP_VERSION = 11
        private const val OP_PING = 12
        private const val OP_PONG = 13

        // Maximale kaderlengte (bytes).
        private const val MAX_MESSAGE = 32 * 1024 * 1024
    }

    /** Start met luisteren op de ingestelde [port] en kondigt de dienst aan via DNS-SD. */
    @Synchronized
    fun start() {
        // A second start() while running is a no-op. The flag is set before launching so that the
        // loops below see it as true on their first check.
        if (isRunning) return
        isRunning = true

        serverJob = scope.launch {
            try {
                // Binding happens inside the coroutine, so start() returns before the port is
                // open. A bind failure lands in the catch below rather than in the caller.
                val socket = ServerSocket().apply {
                    reuseAddress = true
                    bind(InetSocketAddress(port))
                }
                serverSocket = socket
                sessionManager.log("📡 FCast ontvanger gestart op poort $port")

                // accept() blocks. stop() closes the socket, which makes accept() throw, and that
                // exception is how this loop ends after a stop.
                while (isActive && isRunning) {
                    val client = socket.accept()
                    client.tcpNoDelay = true
                    val conn = ClientConnection(client)
                    // The connection is put in the map before it starts, so its own close() can
                    // remove it and broadcasts can reach it.
                    clients[conn.id] = conn
                    conn.start()
                }
            } catch (e: Exception) {
                // After stop() the closed socket throws here as a matter of course. Only errors
                // that occur while still running are logged.
                if (isRunning) sessionManager.log("❌ FCast server fout: ${e.message}")
            } finally {
                // Onder het slot van start() en stop(), zodat geen van beide hier halverwege tussen komt.
                synchronized(this@FCastServer) {
                    // Een stop() van vóór de bind vond geen socket om te sluiten; de gebonden socket wordt hier gesloten.
                    if (!isRunning) serverSocket?.close()
                    // Een run die stop() annuleerde laat een server die start() opnieuw begon met rust.
                    if (isActive) stop()
                }
            }
        }

        // Stuur elke seconde een playbackUpdate naar de verbonden clients zolang er media geladen is.
        stateJob = scope.launch {
            while (isActive && isRunning) {
                // Updates go out only when someone is listening and media is loaded. With no
                // clients or no media, the loop just sleeps.
                if (clients.isNotEmpty() && playerManager.currentMedia.value != null) {
                    broadcast(OP_PLAYBACK_UPDATE, buildPlaybackUpdate())
                }
                delay(1000)
            }
        }

        registerMdns()
    }

    /** Stopt de server, sluit alle clients en deregistreert mDNS. */
    @Synchronized
    fun stop() {
        if (!isRunning) return
        isRunning = false
        // Clients are closed before the map is cleared. Each close() also removes itself from the
        // concurrent map, which is allowed while iterating it.
        unregisterMdns()
        stateJob?.cancel()
        stateJob = null
        clients.values.forEach { it.close() }
        clients.clear()
        try {
            // Closing the listener unblocks the pending accept() in the server coroutine.
            serverSocket?.close()
        } catch (_: Exception) {
        }
        serverSocket = null
        serverJob?.cancel()
        serverJob = null
        sessionManager.log("⏹️ FCast ontvanger gestopt")
    }

    /** Stuurt een bericht naar alle verbonden clients. */
    private fun broadcast(opcode: Int, body: JSONObject?) {
        // A client whose write fails is closed and removed inside send(), so one dead socket does
        // not stop the rest.
        clients.values.forEach { it.send(opcode, body) }
    }

    private fun buildPlaybackUpdate(): JSONObject {
        // BUFFERING is reported as 1, the same as PLAYING. Only PAUSED maps to 2 and IDLE to 0.
        val state = when (playerManager.playbackState.value) {
            PlaybackState.PLAYING -> 1
            PlaybackState.PAUSED -> 2
            PlaybackState.BUFFERING -> 1
            PlaybackState.IDLE -> 0
        }
        // Position and duration go from milliseconds to seconds. For example, 90500 ms becomes
        // 90.5.
        return JSONObject()
            .put("generationTime", System.currentTimeMillis())
            .put("state", state)
            .put("time", playerManager.currentPositionMs.value / 1000.0)
            .put("duration", playerManager.durationMs.value / 1000.0)
            .put("speed", 1.0)
    }

    private fun buildVolumeUpdate(): JSONObject {
        // While muted the stored volume is kept, but 0.0 is reported.
        val vol = if (playerManager.isMuted.value) 0.0 else playerManager.volume.value.toDouble()
        return JSONObject()
            .put("generationTime", System.currentTimeMillis())
            .put("volume", vol)
    }

    /** Verwerkt een binnenkomend FCast-bericht. */
    private fun handleMessage(opcode: Int, body: JSONObject?, client: ClientConnection) {
        when (opcode) {
            OP_PLAY -> handlePlay(body, client)
            OP_PAUSE -> playerManager.pause()
            OP_RESUME -> playerManager.play()
            OP_STOP -> playerManager.stop()
            // A null body or a missing "time" gives -1 and is ignored. A time of 12.5 s seeks to
            // 12500 ms.
            OP_SEEK -> body?.optDouble("time", -1.0)?.let { if (it >= 0) playerManager.seekTo((it * 1000).toLong()) }
            // Any valid volume also unmutes first, so a muted receiver becomes audible again at
            // the requested level.
            OP_SET_VOLUME -> body?.optDouble("volume", -1.0)?.let {
                if (it >= 0) {
                    playerManager.setMuted(false)
                    playerManager.setVolume(it.toFloat())
                }
            }
            // A null body does nothing. A body without "speed" resets the speed to 1.0.
            OP_SET_SPEED -> body?.optDouble("speed", 1.0)?.let { playerManager.setPlaybackSpeed(it.toFloat()) }
            OP_VERSION -> client.send(OP_VERSION, JSONObject().put("version", PROTOCOL_VERSION))
            OP_PING -> client.send(OP_PONG, null)
            OP_PONG -> { /* ontvangen heartbeat-antwoord; geen actie nodig */ }
            else -> Log.d(TAG, "Onbekende FCast opcode: $opcode")
        }
    }

    /** Verwerkt een Play-bericht door naar de CastPlayerManager te routeren. */
    private fun handlePlay(body: JSONObject?, client: ClientConnection) {
        // A Play frame without a parseable JSON body is dropped without a reply.
        body ?: return
        // optString yields an empty string for a missing key, so the takeIf turns an absent url
        // into null.
        val url = body.optString("url").takeIf { it.isNotEmpty() }
        if (url == null) {
            // Inline content wordt niet ondersteund; meld een PlaybackError aan de sender.
            client.send(OP_PLAYBACK_ERROR, JSONObject().put("message", "Inline content wordt niet ondersteund; stuur een URL"))
            sessionManager.log("⚠️ FCast Play zonder url genegeerd")
            return
        }
        // An empty or missing "container" falls back to guessing the type from the URL.
        val contentType = body.optString("container", "").ifEmpty { CastSenderClient.guessContentType(url) }
        val time = body.optDouble("time", 0.0)
        val item = CastMediaItem(
            contentId = url,
            contentType = contentType,
            title = url.substringAfterLast('/').substringBefore('?').ifEmpty { "FCast" },
            protocol = "FCast"
        )
        sessionManager.log("🎬 FCast Play: $url ($contentType)")
        // The start time is given in seconds, so a time of 30.0 starts playback at 30000 ms.
        playerManager.loadMedia(item, autoplay = true, startPositionMs = (time * 1000).toLong())
        onMediaLoaded?.invoke(item)

        val speed = body.optDouble("speed", 1.0)
        // Speed is applied after loadMedia, and only when it differs from 1.0.
        if (speed != 1.0) playerManager.setPlaybackSpeed(speed.toFloat())
    }

    // ───────────────────── mDNS ─────────────────────────

    private fun registerMdns() {
        try {
            // If the system has no NSD service, the server still runs, but it is not advertised.
            nsdManager = context.getSystemService(Context.NSD_SERVICE) as? NsdManager
                ?: return
            val serviceInfo = NsdServiceInfo().apply {
                // The advertised instance name is the device name from the receiver preferences.
                serviceName = prefs.deviceName
                serviceType = "_fcast._tcp."
                setPort(this@FCastServer.port)
            }
            registrationListener = object : NsdManager.RegistrationListener {
                override fun onServiceRegistered(serviceInfo: NsdServiceInfo) {
                    sessionManager.log("📡 FCast aangemeld via mDNS (_fcast._tcp op $port)")
                }

                override fun onRegistrationFailed(serviceInfo: NsdServiceInfo, errorCode: Int) {
                    Log.w(TAG, "FCast mDNS registratie mislukt: $errorCode")
                }

                override fun onServiceUnregistered(serviceInfo: NsdServiceInfo) {}
                override fun onUnregistrationFailed(serviceInfo: NsdServiceInfo, errorCode: Int) {}
            }
            // Registration completes asynchronously. Success and failure only reach the log
            // through the listener callbacks.
            nsdManager?.registerService(
                serviceInfo, NsdManager.PROTOCOL_DNS_SD, registrationListener!!
            )
        } catch (e: Exception) {
            Log.w(TAG, "Kon FCast mDNS niet registreren: ${e.message}")
        }
    }

    private fun unregisterMdns() {
        try {
            // Unregistering happens only when a listener was registered. Both fields are cleared
            // so that the next start() registers fresh.
            registrationListener?.let { nsdManager?.unregisterService(it) }
        } catch (_: Exception) {
        }
        registrationListener = null
        nsdManager = null
    }

    // ───────────────────── Kaderprotocol ──────────────────

    private inner class ClientConnection(val socket: Socket) {
        /**
         * Adding nanoTime keeps two connections from the same host apart in the clients map.
         */
        val id: String = socket.inetAddress?.hostAddress + "_" + System.nanoTime()

        private var out: OutputStream? = null
        private var job: Job? = null
        /**
         * send() is called from this connection's coroutine, from the update broadcaster and from
         * handlers, so the lock keeps whole frames from interleaving on the stream.
         */
        private val writeLock = Any()

        fun start() {
            job = scope.launch {
                try {
                    val input = DataInputStream(socket.getInputStream())
                    // Until out is set, send() returns without writing, so a broadcast that
                    // arrives before this point skips the client.
                    out = socket.getOutputStream()
                    sessionManager.log("🔗 FCast verbinding van ${socket.inetAddress?.hostAddress}")

                    // Bied onmiddellijk aan welke protocolversie we spreken en het huidige volume.
                    send(OP_VERSION, JSONObject().put("version", PROTOCOL_VERSION))
                    send(OP_VOLUME_UPDATE, buildVolumeUpdate())

                    val lenBuf = ByteArray(4)
                    while (isActive && isRunning && !socket.isClosed) {
                        // readFully throws EOFException when the peer closes the socket. The outer
                        // catch then ends the connection.
                        input.readFully(lenBuf)
                        // The bytes 05 00 00 00 decode to 5, which means one opcode byte plus four
                        // body bytes.
                        val length = ByteBuffer.wrap(lenBuf).order(ByteOrder.LITTLE_ENDIAN).int
                        // A zero, negative or oversized length ends the connection, because the
                        // stream can no longer be framed.
                        if (length < 1 || length > MAX_MESSAGE) break

                        val opcode = input.read()
                        if (opcode == -1) break

                        // A length of 1, such as a ping, gives an empty body, which becomes null
                        // below.
                        val data = readBody(input, length - 1)

                        // Parseer de JSON-body; ongeldige bytes leveren null op in plaats van een crash.
                        val body = if (data.isNotEmpty()) {
                            try {
                                JSONObject(String(data, Charsets.UTF_8))
                            } catch (_: Exception) {
                                null
                            }
                        } else null

                        try {
                            // A failing handler is logged, and the connection keeps reading the
                            // next frame.
                            handleMessage(opcode, body, this@ClientConnection)
                        } catch (e: Exception) {
                            sessionManager.log("❌ FCast verwerkingsfout: ${e.message}")
                        }
                    }
                } catch (e: Exception) {
                    Log.d(TAG, "[$id] FCast verbinding beëindigd: ${e.message}")
                } finally {
                    // Every exit path removes the client from the map and closes its socket.
                    close()
                }
            }
        }

        /** Leest [size] bytes in blokken, zodat het geheugen meegroeit met wat er werkelijk binnenkomt. */
        private fun readBody(input: DataInputStream, size: Int): ByteArray {
            // Capping the initial capacity at 8192 means a frame that only claims to be large does
            // not reserve that memory up front.
            val buffer = ByteArrayOutputStream(minOf(size, 8192))
            val chunk = ByteArray(8192)
            var remaining = size
            while (remaining > 0) {
                val n = input.read(chunk, 0, minOf(chunk.size, remaining))
                if (n == -1) throw EOFException()
                buffer.write(chunk, 0, n)
                remaining -= n
            }
            return buffer.toByteArray()
        }

        /** Schrijft een kader: uint32 LE lengte + opcode + body. */
        fun send(opcode: Int, body: JSONObject?) {
            val o = out ?: return
            val bodyBytes = body?.toString()?.toByteArray(Charsets.UTF_8) ?: ByteArray(0)
            val buf = ByteBuffer.allocate(4 + 1 + bodyBytes.size).order(ByteOrder.LITTLE_ENDIAN)
            // The length field counts the opcode plus the body. A 20-byte body is written as 21,
            // and a bodiless pong as 1.
            buf.putInt(bodyBytes.size + 1)
            buf.put(opcode.toByte())
            buf.put(bodyBytes)
            try {
                synchronized(writeLock) {
                    o.write(buf.array())
                    o.flush()
                }
            } catch (_: Exception) {
                // A failed write closes this connection, which also drops it from broadcasts.
                close()
            }
        }

        fun close() {
            // Removal, job cancellation and socket close each tolerate a repeat, so close() can
            // run both from send() and from the read loop's finally block.
            clients.remove(id)
            job?.cancel()
            try {
                socket.close()
            } catch (_: Exception) {
            }
        }
    }
}
