/*
 * Acts as a Cast v2 sender. connect opens TLS to the device, starts readLoop on the IO scope and
 * sends CONNECT to receiver-0. connectAndPlay then launches the default media receiver, connects
 * to the returned transportId and sends LOAD. request pairs each outgoing requestId with a
 * CompletableDeferred in pending, and readLoop completes it when a reply with that id arrives.
 * Every MEDIA_STATUS, whether a reply, a push or a poll answer, updates the playing, position and
 * duration flows through onMediaStatus.
 */
package com.telvovia.castreceiver.core.sender

import android.annotation.SuppressLint
import android.util.Log
import com.telvovia.castreceiver.CastReceiverApp
import com.telvovia.castreceiver.R
import com.telvovia.castreceiver.core.cast.CastMessage
import com.telvovia.castreceiver.core.cast.CastSessionManager.Companion.DEFAULT_MEDIA_RECEIVER
import com.telvovia.castreceiver.core.cast.CastSessionManager.Companion.NS_CONNECTION
import com.telvovia.castreceiver.core.cast.CastSessionManager.Companion.NS_HEARTBEAT
import com.telvovia.castreceiver.core.cast.CastSessionManager.Companion.NS_MEDIA
import com.telvovia.castreceiver.core.cast.CastSessionManager.Companion.NS_RECEIVER
import java.net.InetSocketAddress
import java.security.cert.X509Certificate
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocket
import javax.net.ssl.TrustManager
import javax.net.ssl.X509TrustManager
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONObject

/**
 * Controls a Google Cast (or Open Screen) receiver over the Cast v2 channel: TLS on the device's
 * port (receivers use self-signed certificates), 4-byte length-framed CastMessages. Launches the
 * default media receiver, loads the media and follows its MEDIA_STATUS.
 */
class CastSenderClient(val device: DiscoveredDevice) {

    private val TAG = "CastSenderClient"
    /**
     * SupervisorJob keeps a failure in polling or in readLoop from cancelling the other.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    /**
     * connect sets it and release clears it. readLoop compares against it to tell a deliberate
     * close from a lost connection, and send drops messages while it is null.
     */
    private var socket: SSLSocket? = null
    /**
     * Taken from the LAUNCH answer; media commands and polls are addressed to it.
     */
    private var transportId = ""
    /**
     * Updated from each MEDIA_STATUS and attached to every media command; it stays 0 before the
     * first status.
     */
    private var mediaSessionId = 0
    /**
     * One counter serves both awaited requests and unsolicited messages, starting at 1, so no id
     * repeats within a client.
     */
    private val requestIds = AtomicInteger(1)
    /**
     * request writes it and readLoop completes and removes entries on another thread, so it is a
     * concurrent map.
     */
    private val pending = ConcurrentHashMap<Int, CompletableDeferred<JSONObject>>()

    private val _isPlaying = MutableStateFlow(false)
    val isPlaying: StateFlow<Boolean> = _isPlaying.asStateFlow()

    private val _positionMs = MutableStateFlow(0L)
    val positionMs: StateFlow<Long> = _positionMs.asStateFlow()

    private val _durationMs = MutableStateFlow(0L)
    val durationMs: StateFlow<Long> = _durationMs.asStateFlow()

    private val _errorMessage = MutableStateFlow<String?>(null)
    val errorMessage: StateFlow<String?> = _errorMessage.asStateFlow()

    suspend fun connectAndPlay(mediaUrl: String, title: String, contentType: String? = null): Boolean =
        withContext(Dispatchers.IO) {
            try {
                connect()
                // Waits up to 10 s for RECEIVER_STATUS; null means no reply arrived in time.
                val status = request(NS_RECEIVER, RECEIVER_ID, JSONObject().put("type", "LAUNCH").put("appId", DEFAULT_MEDIA_RECEIVER))
                    ?: return@withContext fail(R.string.sender_err_cast_no_response)
                // Only the first listed application is used.
                val app = status.optJSONObject("status")?.optJSONArray("applications")?.optJSONObject(0)
                if (status.optString("type") != "RECEIVER_STATUS" || app == null)
                    return@withContext fail(R.string.sender_err_cast_player_refused)
                transportId = app.optString("transportId")
                // The virtual connection to the app's transport is opened before LOAD is addressed
                // to it.
                send(NS_CONNECTION, transportId, JSONObject().put("type", "CONNECT"))

                val media = JSONObject().put("contentId", mediaUrl)
                    .put("contentType", contentType ?: guessContentType(mediaUrl))
                    .put("streamType", "BUFFERED")
                    .put("metadata", JSONObject().put("metadataType", 0).put("title", title))
                // contentType falls back to guessContentType, and streamType is always BUFFERED.
                val answer = request(NS_MEDIA, transportId, JSONObject().put("type", "LOAD").put("autoplay", true).put("media", media))
                    ?: return@withContext fail(R.string.sender_err_cast_no_response)
                // Any other reply type counts as a failed load.
                if (answer.optString("type") != "MEDIA_STATUS") return@withContext fail(R.string.sender_err_cast_load_failed)
                onMediaStatus(answer)
                // Polling starts only after a successful LOAD.
                startPolling()
                Log.d(TAG, "Cast stream gestart naar ${device.name}: $mediaUrl")
                true
            } catch (e: Exception) {
                Log.e(TAG, "Cast verbinding mislukt naar ${device.ip}:${device.port}", e)
                _errorMessage.value = CastReceiverApp.str(R.string.sender_err_cast_connect, e.message ?: "")
                // release clears socket before closing it, so readLoop sees the close as
                // deliberate and leaves this error message as set.
                release()
                false
            }
        }

    /** A web page goes to the receiver as an HTML load. */
    suspend fun castWebPage(url: String, title: String): Boolean = connectAndPlay(url, title, "text/html")

    /**
     * Media commands are written without waiting for a reply, and their effect shows in the next
     * MEDIA_STATUS.
     */
    suspend fun resume() = mediaCommand(JSONObject().put("type", "PLAY"))

    suspend fun pause() = mediaCommand(JSONObject().put("type", "PAUSE"))

    /**
     * Milliseconds become seconds; for example, 90500 becomes 90.5.
     */
    suspend fun seekTo(positionMs: Long) = mediaCommand(JSONObject().put("type", "SEEK").put("currentTime", positionMs / 1000.0))

    suspend fun stop() = mediaCommand(JSONObject().put("type", "STOP"))

    suspend fun setVolume(level: Float, muted: Boolean) = withContext(Dispatchers.IO) {
        // Volume goes to receiver-0 as a receiver-level command, not to the app transport.
        send(NS_RECEIVER, RECEIVER_ID, JSONObject().put("type", "SET_VOLUME")
            .put("volume", JSONObject().put("level", level.toDouble()).put("muted", muted)))
    }

    fun release() {
        // Cancelling stops polling; a readLoop blocked in a read ends when the socket is closed.
        scope.cancel()
        val sock = socket
        // The field is cleared before closing, so readLoop's identity check treats this as a
        // deliberate close.
        socket = null
        runCatching { sock?.close() }
        _isPlaying.value = false
    }

    private suspend fun mediaCommand(body: JSONObject) = withContext(Dispatchers.IO) {
        // Carries the latest mediaSessionId.
        send(NS_MEDIA, transportId, body.put("mediaSessionId", mediaSessionId))
    }

    @SuppressLint("CustomX509TrustManager", "TrustAllX509TrustManager")
    private fun connect() {
        // This trust manager accepts any certificate chain, so the receiver's self-signed
        // certificate passes the handshake.
        val trustAll = object : X509TrustManager {
            override fun checkClientTrusted(chain: Array<X509Certificate>, authType: String) = Unit
            override fun checkServerTrusted(chain: Array<X509Certificate>, authType: String) = Unit
            override fun getAcceptedIssuers() = arrayOf<X509Certificate>()
        }
        val tls = SSLContext.getInstance("TLS").apply { init(null, arrayOf<TrustManager>(trustAll), null) }
        val sock = tls.socketFactory.createSocket() as SSLSocket
        // The connect has a 5 s timeout; the handshake that follows has none set here.
        sock.connect(InetSocketAddress(device.ip, device.port), 5_000)
        sock.startHandshake()
        // socket is set before readLoop and CONNECT because send drops everything while it is
        // null.
        socket = sock
        scope.launch { readLoop(sock) }
        send(NS_CONNECTION, RECEIVER_ID, JSONObject().put("type", "CONNECT"))
    }

    private fun readLoop(sock: SSLSocket) {
        try {
            val input = sock.inputStream
            while (true) {
                // A clean end of stream returns null and ends the loop; a garbled frame throws
                // into the catch.
                val msg = CastMessage.readDelimitedFrom(input) ?: break
                // Binary and non-JSON payloads are skipped.
                val json = msg.payloadUtf8?.let { runCatching { JSONObject(it) }.getOrNull() } ?: continue
                when (json.optString("type")) {
                    "PING" -> send(NS_HEARTBEAT, msg.sourceId, JSONObject().put("type", "PONG"))
                    "MEDIA_STATUS" -> onMediaStatus(json)
                    "CLOSE" -> break
                }
                // Every JSON message tries to complete a pending request; pushes carry requestId 0
                // or none, and since ids start at 1 they match nothing.
                pending.remove(json.optInt("requestId"))?.complete(json)
            }
        } catch (e: Exception) {
            Log.d(TAG, "Cast verbinding verbroken: ${e.message}")
        }
        // The receiver went away while this client still wanted it.
        if (socket === sock) {
            _errorMessage.value = CastReceiverApp.str(R.string.sender_err_cast_connect, device.name)
            _isPlaying.value = false
        }
    }

    private fun onMediaStatus(json: JSONObject) {
        // Only the first status entry is read; an empty or missing array means no media, so
        // playing becomes false.
        val status = json.optJSONArray("status")?.optJSONObject(0)
        if (status == null) { _isPlaying.value = false; return }
        // The previous id is kept when the status omits it.
        mediaSessionId = status.optInt("mediaSessionId", mediaSessionId)
        val state = status.optString("playerState")
        // BUFFERING counts as playing.
        _isPlaying.value = state == "PLAYING" || state == "BUFFERING"
        _positionMs.value = (status.optDouble("currentTime", 0.0) * 1000).toLong()
        // Duration is updated only when positive, so a status without media keeps the last known
        // duration.
        status.optJSONObject("media")?.optDouble("duration", 0.0)?.takeIf { it > 0 }?.let { _durationMs.value = (it * 1000).toLong() }
    }

    /** The receiver only reports changes; asking each second keeps the position current. */
    private fun startPolling() = scope.launch {
        while (isActive) {
            // The delay comes first, so the first poll goes out one second after the LOAD answer.
            // Poll replies are not awaited; readLoop handles them as MEDIA_STATUS.
            delay(1_000)
            send(NS_MEDIA, transportId, JSONObject().put("type", "GET_STATUS"))
        }
    }

    private suspend fun request(namespace: String, destination: String, body: JSONObject): JSONObject? {
        // The deferred is registered before sending, so a fast reply still finds it.
        val id = requestIds.getAndIncrement()
        val answer = CompletableDeferred<JSONObject>()
        pending[id] = answer
        send(namespace, destination, body.put("requestId", id))
        // Returns null on timeout, and the entry is removed in either case.
        return withTimeoutOrNull(10_000) { answer.await() }.also { pending.remove(id) }
    }

    private fun send(namespace: String, destination: String, body: JSONObject) {
        val sock = socket ?: return
        // Connection and heartbeat messages go without a requestId, while other messages get a
        // fresh one unless they already have one.
        if (!body.has("requestId") && namespace != NS_CONNECTION && namespace != NS_HEARTBEAT) body.put("requestId", requestIds.getAndIncrement())
        try {
            // Write failures are logged and not passed to the caller.
            CastMessage(SENDER_ID, destination, namespace, body.toString()).writeDelimitedTo(sock.outputStream)
        } catch (e: Exception) {
            Log.w(TAG, "Cast verzenden mislukt: ${e.message}")
        }
    }

    /**
     * Returns false so the caller can return its result directly.
     */
    private fun fail(message: Int): Boolean {
        _errorMessage.value = CastReceiverApp.str(message)
        release()
        return false
    }

    companion object {
        private const val SENDER_ID = "sender-0"
        private const val RECEIVER_ID = "receiver-0"

        fun guessContentType(url: String): String {
            // The query and fragment are stripped and the path is lowercased, so ".../a.M3U8?x=1"
            // matches ".m3u8". Unknown extensions fall back to video/mp4.
            val path = url.substringBefore('?').substringBefore('#').lowercase()
            return when {
                path.endsWith(".m3u8") -> "application/x-mpegURL"
                path.endsWith(".mpd") -> "application/dash+xml"
                path.endsWith(".webm") -> "video/webm"
                path.endsWith(".mkv") -> "video/x-matroska"
                path.endsWith(".mp3") -> "audio/mpeg"
                path.endsWith(".m4a") || path.endsWith(".aac") -> "audio/mp4"
                path.endsWith(".flac") -> "audio/flac"
                else -> "video/mp4"
            }
        }
    }
}
