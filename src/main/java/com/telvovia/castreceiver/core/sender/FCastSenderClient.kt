/*
 * Drives a remote FCast receiver over a single TCP connection. connectAndPlay closes any earlier
 * session, opens the socket, starts a background reader, and then sends a version frame followed
 * by a play frame. Every command goes through send, which frames the JSON body and writes it under
 * a lock. The reader decodes incoming frames and passes them to handleIncoming, which updates the
 * playback, position, duration and error StateFlows that callers observe. disconnect clears the
 * socket, the stream and the flags, and it runs again after a failed write or a stop.
 */
package com.telvovia.castreceiver.core.sender

import android.util.Log
import com.telvovia.castreceiver.CastReceiverApp
import com.telvovia.castreceiver.R
import java.io.DataInputStream
import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONObject

/**
 * Controleert een FCast-ontvanger (FCast v2 over TCP).
 *
 * Wire-formaat (FCast v2): [4 bytes little-endian lengte] [1 byte opcode] [lengte-1 bytes
 * JSON-body].
 */
class FCastSenderClient(val device: DiscoveredDevice) {

    internal val TAG = "FCastSenderClient"
    /**
     * The SupervisorJob keeps this scope usable after a reader coroutine fails, so a later
     * startReading can still launch a new one.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    private var socket: Socket? = null
    private var outputStream: OutputStream? = null
    private var readJob: Job? = null
    /**
     * Each frame's write and flush happen as one unit under this lock, so a PONG written by the
     * reader coroutine cannot interleave with a command written from a caller's thread.
     */
    private val writeLock = Any()

    private val _isConnected = MutableStateFlow(false)
    val isConnected: StateFlow<Boolean> = _isConnected.asStateFlow()

    private val _isPlaying = MutableStateFlow(false)
    val isPlaying: StateFlow<Boolean> = _isPlaying.asStateFlow()

    private val _positionMs = MutableStateFlow(0L)
    val positionMs: StateFlow<Long> = _positionMs.asStateFlow()

    private val _durationMs = MutableStateFlow(0L)
    val durationMs: StateFlow<Long> = _durationMs.asStateFlow()

    private val _errorMessage = MutableStateFlow<String?>(null)
    val errorMessage: StateFlow<String?> = _errorMessage.asStateFlow()

    suspend fun connectAndPlay(
        mediaUrl: String,
        title: String,
        contentType: String? = null,
        startPositionSec: Double = 0.0,
    ): Boolean = withContext(Dispatchers.IO) {
        try {
            // Any earlier socket and reader job are torn down first, so two readers never feed the
            // same flows.
            disconnect()
            val sock = Socket().apply {
                tcpNoDelay = true
                keepAlive = true
                // The connect attempt is bounded at 5000 ms; a timeout or refusal throws into the
                // catch below, which records the error and resets the state.
                connect(InetSocketAddress(device.ip, device.port), 5_000)
            }
            socket = sock
            outputStream = sock.getOutputStream()
            _isConnected.value = true
            _errorMessage.value = null
            // The reader starts before the handshake so that frames the receiver sends in reply,
            // such as a ping, are handled from the first byte.
            startReading(sock)

            // Handshake: eerst VERSION sturen, daarna PLAY.
            send(OP_VERSION, JSONObject().put("version", 2L))

            val type = contentType ?: CastSenderClient.guessContentType(mediaUrl)
            val playBody = JSONObject()
                .put("url", mediaUrl)
                .put("container", type)
                .put("time", startPositionSec)
                .put("speed", 1.0)
            send(OP_PLAY, playBody)
            // This flag is set locally once the play frame has been sent; later playback-update
            // frames from the receiver overwrite it.
            _isPlaying.value = true
            Log.d(TAG, "FCast stream gestart naar ${device.name}: $mediaUrl ($type)")
            true
        } catch (e: Exception) {
            Log.e(TAG, "FCast verbinding mislukt naar ${device.ip}:${device.port}", e)
            _errorMessage.value = CastReceiverApp.str(R.string.sender_err_fcast, e.message ?: "")
            disconnect()
            false
        }
    }

    suspend fun pause(): Boolean = withContext(Dispatchers.IO) {
        if (!send(OP_PAUSE, null)) return@withContext false
        _isPlaying.value = false
        true
    }

    suspend fun resume(): Boolean = withContext(Dispatchers.IO) {
        if (!send(OP_RESUME, null)) return@withContext false
        _isPlaying.value = true
        true
    }

    suspend fun seekTo(positionMs: Long): Boolean = withContext(Dispatchers.IO) {
        // Milliseconds are sent as fractional seconds, so 90500 becomes 90.5; the local position
        // is updated at once, before the receiver reports back.
        if (!send(OP_SEEK, JSONObject().put("time", positionMs / 1000.0))) return@withContext false
        _positionMs.value = positionMs
        true
    }

    suspend fun stop(): Boolean = withContext(Dispatchers.IO) {
        // Whether or not the stop frame is written, local state is reset and the connection
        // closed, so this method always returns true.
        send(OP_STOP, null)
        _isPlaying.value = false
        _positionMs.value = 0L
        disconnect()
        true
    }

    suspend fun setVolume(volume: Float): Boolean = withContext(Dispatchers.IO) {
        // The result is send's result; the local flows are not updated here.
        send(OP_SET_VOLUME, JSONObject().put("volume", volume.toDouble()))
    }

    /** False when nothing was sent: not connected (disconnect clears outputStream) or the write failed. */
    internal fun send(opcode: Int, body: JSONObject?): Boolean {
        // The stream is read once into a local, so a disconnect on another thread cannot null it
        // halfway through this call.
        val out = outputStream ?: return false
        val bodyBytes = body?.toString()?.toByteArray(Charsets.UTF_8) ?: ByteArray(0)
        // FCast-lengte telt alleen de opcode + body, niet de 4 lengte-bytes zelf.
        val size = bodyBytes.size + 1
        // For the body {"volume":0.5} (14 bytes), size is 15 and the packet is 19 bytes: 0F 00 00
        // 00, then opcode 08, then the body.
        val packet = ByteBuffer.allocate(4 + size).order(ByteOrder.LITTLE_ENDIAN)
            .putInt(size)
            .put(opcode.toByte())
            .put(bodyBytes)
        return try {
            synchronized(writeLock) {
                out.write(packet.array())
                out.flush()
            }
            true
        } catch (e: Exception) {
            Log.w(TAG, "FCast verzenden mislukt: ${e.message}")
            // After a failed write the connection is torn down, so later sends return false
            // straight away instead of writing to a broken stream.
            disconnect()
            false
        }
    }

    private fun startReading(sock: Socket) {
        readJob?.cancel()
        readJob = scope.launch {
            try {
                val input = DataInputStream(sock.getInputStream())
                val headerBuf = ByteArray(4)
                // When the peer closes the connection, readFully throws an EOFException, which
                // ends the loop through the catch below.
                while (isActive && !sock.isClosed) {
                    input.readFully(headerBuf)
                    val size = ByteBuffer.wrap(headerBuf).order(ByteOrder.LITTLE_ENDIAN).int
                    // A size below 1 leaves no room for an opcode, and anything above 16 MiB is
                    // not allocated; both are treated as a broken stream and end the reading.
                    if (size < 1 || size > 16 * 1024 * 1024) break
                    val opcode = input.read()
                    if (opcode == -1) break
                    val bodyBytes = ByteArray(size - 1)
                    if (bodyBytes.isNotEmpty()) input.readFully(bodyBytes)
                    // An empty or unparsable body becomes null, which handleIncoming treats as a
                    // missing body.
                    val body = if (bodyBytes.isEmpty()) null
                    else try { JSONObject(String(bodyBytes, Charsets.UTF_8)) } catch (e: Exception) { null }
                    handleIncoming(opcode, body)
                }
            } catch (e: Exception) {
                // The log is skipped when disconnect cancelled this job first, since closing the
                // socket then throws here as expected.
                if (isActive) Log.d(TAG, "FCast verbinding verbroken: ${e.message}")
            } finally {
                // A job that disconnect() cancelled leaves the flags to a connection made after it.
                if (isActive) {
                    _isConnected.value = false
                    _isPlaying.value = false
                }
            }
        }
    }

    internal fun handleIncoming(opcode: Int, body: JSONObject?) {
        when (opcode) {
            OP_PLAYBACK_UPDATE -> {
                if (body != null) {
                    val state = body.optInt("state", 0)
                    // Only state 1 counts as playing. Times arrive in seconds, so time 12.345 is
                    // stored as 12345 ms.
                    _isPlaying.value = (state == 1)
                    _positionMs.value = (body.optDouble("time", 0.0) * 1000).toLong()
                    _durationMs.value = (body.optDouble("duration", 0.0) * 1000).toLong()
                }
            }
            OP_PLAYBACK_ERROR -> {
                // optString yields an empty string when the key is absent, so the fallback text
                // appears only when no body was parsed.
                val msg = body?.optString("message") ?: "Onbekende afspeelfout op ontvanger"
                _errorMessage.value = msg
                Log.w(TAG, "FCast afspeelfout van ontvanger: $msg")
            }
            // The pong is written from the reader coroutine; writeLock keeps it separate from
            // frames sent by callers.
            OP_PING -> send(OP_PONG, null)
            OP_VERSION, OP_PONG -> {} // negeren
            else -> Log.d(TAG, "FCast ontvangen opcode: $opcode")
        }
    }

    fun disconnect() {
        // The job is cancelled before the socket closes, so its finally block sees itself as
        // inactive and leaves the flags alone for any connection opened afterwards.
        readJob?.cancel()
        readJob = null
        try { socket?.close() } catch (_: Exception) {}
        socket = null
        outputStream = null
        _isConnected.value = false
        _isPlaying.value = false
    }

    fun release() {
        disconnect()
    }

    companion object {
        /**
         * These values are written as the single opcode byte after the length field, and incoming
         * opcode bytes are matched against the same constants.
         */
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
    }
}
