/*
 * Runs a TCP server that answers a sender's RTSP and HTTP requests and drives the shared
 * CastPlayerManager from them. start() binds the socket and runs an accept loop on an IO
 * coroutine. Each accepted socket gets its own child coroutine in handleClient, which reads one
 * request after another on the same connection and sends each to the RTSP or HTTP handlers. HTTP
 * routes load media, pause, seek, stop and set volume, and report state as plist XML; most RTSP
 * methods get a fixed 200 reply. Media loads are posted to the main looper and then reported
 * through onMediaLoaded. stop() closes the server socket, cancels the loop and closes every
 * tracked client so that blocked reads return.
 */
package com.telvovia.castreceiver.core.airplay

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.util.Log
import androidx.media3.common.Player
import com.telvovia.castreceiver.core.cast.CastSessionManager
import com.telvovia.castreceiver.data.ReceiverPreferences
import com.telvovia.castreceiver.player.CastMediaItem
import com.telvovia.castreceiver.player.CastPlayerManager
import com.telvovia.castreceiver.player.PlaybackState
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.InputStream
import java.io.OutputStream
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

/**
 * Krachtige Apple AirPlay Server voor Apple TV emulatie.
 * Luistert op poort 7000 (TCP) voor zowel oudere HTTP als nieuwe streaming RAOP/AirTunes conventies.
 */
class AirPlayServer(
    private val context: Context,
    private val port: Int = 7000,
    private val sessionManager: CastSessionManager,
    private val playerManager: CastPlayerManager,
    private val prefs: ReceiverPreferences
) {
    private val TAG = "AirPlayServer"
    /**
     * SupervisorJob keeps one client coroutine that fails from cancelling the accept loop or the
     * other clients.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    /**
     * Assigned by the accept coroutine once it binds; stop() closes it and clears it.
     */
    private var serverSocket: ServerSocket? = null
    private var listenJob: Job? = null
    // Open sender connections: a blocking read ignores cancellation, so stop() closes them.
    private val clients = ConcurrentHashMap.newKeySet<Socket>()

    /**
     * Volatile because the accept loop reads this on an IO thread while start() and stop() write
     * it from their callers.
     */
    @Volatile
    var isRunning = false
        private set

    /**
     * Invoked on the main thread, after the player has been handed a video or photo item.
     */
    var onMediaLoaded: ((CastMediaItem) -> Unit)? = null

    /**
     * Takes the first 12 characters of deviceId, pads them with '0' and joins them in uppercase
     * pairs: "a1b2c3" becomes "A1:B2:C3:00:00:00".
     */
    val deviceMacAddress: String
        get() {
            val idNoDash = prefs.deviceId.take(12).padEnd(12, '0')
            return idNoDash.chunked(2).joinToString(":") { it.uppercase() }
        }

    /**
     * Start de AirPlay luisteraar in een achtergrondcoroutine.
     */
    @Synchronized
    fun start() {
        // A second start() while running does nothing, so only one accept loop exists.
        if (isRunning) return
        isRunning = true

        listenJob = scope.launch {
            try {
                serverSocket = ServerSocket(port).apply {
                    reuseAddress = true
                }
                sessionManager.log("🍏 Apple AirPlay Server gestart op poort $port (ID: $deviceMacAddress)")

                // accept() blocks, and cancelling the job alone cannot wake it; the socket close
                // in stop() makes it throw, which ends the loop.
                while (isActive && isRunning) {
                    val client = serverSocket?.accept() ?: break
                    // The socket is registered before its handler starts, so a stop() from this
                    // point on also closes it.
                    clients += client
                    // Launched as a child of listenJob, so cancelling listenJob also cancels the
                    // client coroutines.
                    launch {
                        handleClient(client)
                    }
                }
            } catch (e: Exception) {
                // After stop(), the exception from the closed socket is expected and is not
                // logged.
                if (isRunning) {
                    sessionManager.log("❌ AirPlay server fout: ${e.message}")
                }
            } finally {
                // Under the lock that start() and stop() hold, so neither runs halfway through this.
                synchronized(this@AirPlayServer) {
                    // A stop() that came before the bind found no socket to close, so the bound one is closed here.
                    if (!isRunning) serverSocket?.close()
                    // A run that stop() cancelled leaves alone a server that start() has begun again.
                    if (isActive) stop()
                }
            }
        }
    }

    @Synchronized
    fun stop() {
        if (!isRunning) return
        isRunning = false
        try {
            serverSocket?.close()
            serverSocket = null
        } catch (_: Exception) { }
        // The socket is closed first because cancellation only takes effect once the blocked
        // accept() returns.
        listenJob?.cancel()
        listenJob = null
        // runCatching lets one close that fails still allow the rest to close; each handler's
        // finally removes its own socket from the set.
        clients.forEach { runCatching { it.close() } }
        sessionManager.log("⏹️ Apple AirPlay Server gestopt")
    }

    /**
     * The loop reads a header block, splits the request line into method, URI and protocol, reads
     * the body by Content-Length, dispatches, then flushes. It ends on end of stream, on a blank
     * first line, on a request line with fewer than three tokens, or on any exception. The socket
     * is always closed and untracked at the end.
     */
    private suspend fun handleClient(client: Socket) = withContext(Dispatchers.IO) {
        val clientIp = client.inetAddress.hostAddress ?: "onbekend"
        try {
            val input = BufferedInputStream(client.getInputStream())
            val output = BufferedOutputStream(client.getOutputStream())

            while (client.isConnected && !client.isClosed) {
                // null means the stream ended before any line; an empty list means a blank line
                // came first.
                val headers = readHeaders(input) ?: break
                if (headers.isEmpty()) break

                val requestLine = headers[0].split(" ")
                if (requestLine.size < 3) break

                val method = requestLine[0].uppercase()
                val uri = requestLine[1]
                val isRtsp = requestLine[2].startsWith("RTSP")

                val headerMap = parseHeaderMap(headers)
                // With no Content-Length, or one that does not parse, no body is read.
                val contentLength = headerMap["content-length"]?.toIntOrNull() ?: 0
                // CSeq is echoed in every RTSP reply; "1" is used when the sender leaves it out.
                val cseq = headerMap["cseq"] ?: "1"

                val bodyBytes = if (contentLength > 0) readBody(input, contentLength) else ByteArray(0)

                Log.d(TAG, "[$clientIp] $method $uri (len=$contentLength)")

                if (isRtsp) {
                    handleRtspRequest(method, uri, cseq, headerMap, bodyBytes, output)
                } else {
                    handleHttpRequest(method, uri, headerMap, bodyBytes, output, clientIp)
                }
                // The handlers only write to the buffered stream, so this flush is what actually
                // sends each reply before the next read.
                output.flush()
            }
        } catch (e: Exception) {
            Log.d(TAG, "AirPlay client ($clientIp) verbroken: ${e.message}")
        } finally {
            try { client.close() } catch (_: Exception) { }
            clients -= client
        }
    }

    /**
     * Routes by URI prefix only and ignores the method. Order matters: "/playback-info" also
     * starts with "/play", so it must be tested before the play route.
     */
    private fun handleHttpRequest(
        method: String,
        uri: String,
        headers: Map<String, String>,
        body: ByteArray,
        output: OutputStream,
        clientIp: String
    ) {
        when {
            uri.startsWith("/server-info") -> sendServerInfo(output)
            uri.startsWith("/playback-info") -> sendPlaybackInfo(output)
            uri.startsWith("/play") -> handlePlay(headers, body, output, clientIp)
            uri.startsWith("/rate") -> handleRate(uri, output)
            uri.startsWith("/scrub") -> handleScrub(uri, output)
            uri.startsWith("/stop") -> handleStop(output)
            uri.startsWith("/volume") -> handleVolume(uri, output)
            uri.startsWith("/photo") -> handlePhoto(body, output)
            // This reply has no body and no Content-Length, and the connection stays in the
            // request loop afterwards.
            uri.startsWith("/reverse") -> {
                // Protocol upgrade response for reverse (PTTH) connections
                output.write("HTTP/1.1 101 Switching Protocols\r\nUpgrade: PTTH/1.0\r\nConnection: Upgrade\r\n\r\n".toByteArray(Charsets.UTF_8))
            }
            uri.startsWith("/slideshow-features") -> sendEmptyPlist(output)
            uri.startsWith("/authorize") -> sendEmptyPlist(output)
            else -> sendHttpResponse(output, 200, "OK", "text/plain", "")
        }
    }

    private fun handleRtspRequest(
        method: String,
        uri: String,
        cseq: String,
        headers: Map<String, String>,
        body: ByteArray,
        output: OutputStream
    ) {
        // rtspBase ends in CRLF, so adding one more "\r\n" produces the blank line that closes the
        // header block.
        val rtspBase = "CSeq: $cseq\r\nServer: AirTunes/220.68\r\n"
        when (method) {
            "OPTIONS" -> {
                val resp = "RTSP/1.0 200 OK\r\n$rtspBase" +
                        "Public: ANNOUNCE, SETUP, RECORD, PAUSE, FLUSH, TEARDOWN, OPTIONS, GET_PARAMETER, SET_PARAMETER\r\n\r\n"
                output.write(resp.toByteArray(Charsets.UTF_8))
            }
            "ANNOUNCE" -> {
                sessionManager.log("🍏 AirTunes/RAOP streaming sessie aangekondigd")
                val resp = "RTSP/1.0 200 OK\r\n$rtspBase\r\n"
                output.write(resp.toByteArray(Charsets.UTF_8))
            }
            "SETUP" -> {
                // The sender's Transport value is echoed back with server_port appended; without
                // that header a default UDP unicast value is used.
                val transport = headers["transport"] ?: "RTP/AVP/UDP;unicast"
                val resp = "RTSP/1.0 200 OK\r\n$rtspBase" +
                        "Transport: $transport;server_port=6000\r\n" +
                        "Session: 1\r\n\r\n"
                output.write(resp.toByteArray(Charsets.UTF_8))
            }
            "RECORD" -> {
                val resp = "RTSP/1.0 200 OK\r\n$rtspBase" +
                        "Audio-Latency: 11025\r\n\r\n"
                output.write(resp.toByteArray(Charsets.UTF_8))
            }
            "SET_PARAMETER" -> {
                val bodyStr = String(body, Charsets.UTF_8)
                if (bodyStr.contains("volume:")) {
                    val volStr = bodyStr.substringAfter("volume:").trim()
                    volStr.toDoubleOrNull()?.let { vol ->
                        // AirPlay volume is in range -30.0 to 0.0 dB
                        val normalized = if (vol <= -30.0) 0f else (vol / 30.0 + 1.0).coerceIn(0.0, 1.0).toFloat()
                        playerManager.setVolume(normalized)
                    }
                }
                val resp = "RTSP/1.0 200 OK\r\n$rtspBase\r\n"
                output.write(resp.toByteArray(Charsets.UTF_8))
            }
            "GET_PARAMETER" -> {
                val resp = "RTSP/1.0 200 OK\r\n$rtspBase\r\n"
                output.write(resp.toByteArray(Charsets.UTF_8))
            }
            "TEARDOWN" -> {
                // TEARDOWN stops playback before it acknowledges.
                playerManager.stop()
                val resp = "RTSP/1.0 200 OK\r\n$rtspBase\r\n"
                output.write(resp.toByteArray(Charsets.UTF_8))
            }
            else -> {
                val resp = "RTSP/1.0 200 OK\r\n$rtspBase\r\n"
                output.write(resp.toByteArray(Charsets.UTF_8))
            }
        }
    }

    /**
     * The URL comes from the Content-Location header. Only when that header is missing is the body
     * scanned as "Key: value" lines, so Start-Position is read only in that case.
     */
    private fun handlePlay(
        headers: Map<String, String>,
        body: ByteArray,
        output: OutputStream,
        clientIp: String
    ) {
        var locationUrl = headers["content-location"]
        var startPos = 0.0

        val bodyText = String(body, Charsets.UTF_8)
        if (locationUrl == null && bodyText.isNotEmpty()) {
            val lines = bodyText.split("\r\n", "\n")
            for (line in lines) {
                if (line.startsWith("Content-Location:", ignoreCase = true)) {
                    locationUrl = line.substringAfter(":").trim()
                } else if (line.startsWith("Start-Position:", ignoreCase = true)) {
                    startPos = line.substringAfter(":").trim().toDoubleOrNull() ?: 0.0
                }
            }
        }

        // Without a URL, the reply is 400 and nothing is loaded.
        if (locationUrl.isNullOrEmpty()) {
            sendHttpResponse(output, 400, "Bad Request", "text/plain", "Missing Content-Location")
            return
        }

        val title = headers["x-apple-title"] ?: "AirPlay Video"
        sessionManager.log("🍏 AirPlay video ontvangen van $clientIp: $title -> $locationUrl")

        // The MIME type is chosen by text search: any URL containing ".m3u8" is loaded as HLS;
        // everything else is loaded as MP4.
        val item = CastMediaItem(
            contentId = locationUrl,
            contentType = if (locationUrl.contains(".m3u8")) "application/x-mpegurl" else "video/mp4",
            title = title,
            subtitle = "Apple AirPlay van $clientIp",
            protocol = "AirPlay",
        )

        // Player calls must run on the main looper; the 200 below is sent without waiting for the
        // load to finish.
        Handler(Looper.getMainLooper()).post {
            playerManager.loadMedia(item, autoplay = true)
            onMediaLoaded?.invoke(item)
            // Start-Position is a fraction of the duration, which the player knows once it is ready.
            if (startPos > 0) playerManager.player?.addListener(object : Player.Listener {
                override fun onPlaybackStateChanged(playbackState: Int) {
                    val player = playerManager.player ?: return
                    // The listener stays while buffering and removes itself at the first other
                    // state, so the seek runs at most once.
                    if (playbackState == Player.STATE_BUFFERING) return
                    player.removeListener(this)
                    if (playbackState == Player.STATE_READY && player.duration > 0) playerManager.seekTo((startPos * player.duration).toLong())
                }
            })
        }

        sendHttpResponse(output, 200, "OK", "text/plain", "")
    }

    /**
     * "/rate?value=0.000000" pauses and any positive value plays. A missing or unparsable value
     * defaults to 1.0, which plays.
     */
    private fun handleRate(uri: String, output: OutputStream) {
        val rateStr = uri.substringAfter("value=").substringBefore("&")
        val rate = rateStr.toFloatOrNull() ?: 1.0f
        if (rate > 0f) {
            playerManager.play()
            sessionManager.log("🍏 AirPlay afspelen hervat")
        } else {
            playerManager.pause()
            sessionManager.log("🍏 AirPlay afspelen gepauzeerd")
        }
        sendHttpResponse(output, 200, "OK", "text/plain", "")
    }

    /**
     * Position is given in seconds: "position=12.5" seeks to 12500 ms. When the value does not
     * parse, there is no seek but the reply is still 200.
     */
    private fun handleScrub(uri: String, output: OutputStream) {
        val posStr = uri.substringAfter("position=").substringBefore("&")
        val posSec = posStr.toDoubleOrNull()
        if (posSec != null) {
            playerManager.seekTo((posSec * 1000).toLong())
            sessionManager.log("🍏 AirPlay spoelen naar: ${posSec.toInt()}s")
        }
        sendHttpResponse(output, 200, "OK", "text/plain", "")
    }

    private fun handleStop(output: OutputStream) {
        playerManager.stop()
        sessionManager.log("🍏 AirPlay stream gestopt door zender")
        sendHttpResponse(output, 200, "OK", "text/plain", "")
    }

    /**
     * A negative value is read as dB, so -15 gives 0.5. A non-negative value is read as a fraction
     * clamped to 0..1, so 0.7 stays 0.7 and 2 gives 1.
     */
    private fun handleVolume(uri: String, output: OutputStream) {
        val volStr = uri.substringAfter("volume=").substringBefore("&")
        val volDb = volStr.toFloatOrNull()
        if (volDb != null) {
            val normalized = if (volDb < 0f) (volDb / 30f + 1f).coerceIn(0f, 1f) else volDb.coerceIn(0f, 1f)
            playerManager.setVolume(normalized)
        }
        sendHttpResponse(output, 200, "OK", "text/plain", "")
    }

    /**
     * Each photo overwrites the same cache file and is loaded by its file URI as both content and
     * image. An empty body, or a failed write, still gets a 200 reply.
     */
    private fun handlePhoto(body: ByteArray, output: OutputStream) {
        if (body.isNotEmpty()) {
            sessionManager.log("🍏 AirPlay foto ontvangen (${body.size} bytes)")
            try {
                val cacheDir = context.cacheDir
                val photoFile = File(cacheDir, "airplay_photo.jpg")
                photoFile.writeBytes(body)

                val fileUrl = photoFile.toURI().toString()
                val item = CastMediaItem(
                    contentId = fileUrl,
                    contentType = "image/jpeg",
                    title = "AirPlay Foto",
                    subtitle = "Bekeken via Apple AirPlay",
                    imageUrl = fileUrl,
                    protocol = "AirPlay",
                )

                Handler(Looper.getMainLooper()).post {
                    playerManager.loadMedia(item, autoplay = true)
                    onMediaLoaded?.invoke(item)
                }
            } catch (e: Exception) {
                Log.e(TAG, "Fout bij opslaan AirPlay foto", e)
            }
        }
        sendHttpResponse(output, 200, "OK", "text/plain", "")
    }

    private fun sendServerInfo(output: OutputStream) {
        // The device name is escaped because it is placed directly inside XML markup.
        val deviceName = TextUtils.htmlEncode(prefs.deviceName)
        val plist = """<?xml version="1.0" encoding="UTF-8"?>
<!DOCTYPE plist PUBLIC "-//Apple//DTD PLIST 1.0//EN" "http://www.apple.com/DTDs/PropertyList-1.0.dtd">
<plist version="1.0">
<dict>
    <key>deviceid</key>
    <string>$deviceMacAddress</string>
    <key>features</key>
    <integer>1518338039</integer>
    <key>model</key>
    <string>AppleTV3,2</string>
    <key>protovers</key>
    <string>1.0</string>
    <key>srcvers</key>
    <string>220.68</string>
    <key>name</key>
    <string>$deviceName</string>
    <key>vv</key>
    <integer>2</integer>
</dict>
</plist>""".trimIndent()
        sendHttpResponse(output, 200, "OK", "text/x-apple-plist+xml", plist)
    }

    /**
     * Position and duration are converted from milliseconds to seconds and clamped at zero. The
     * rate is 1.0 only when the state is PLAYING, so paused and buffering states report 0. The
     * buffer flags are fixed, and both time ranges cover the whole duration.
     */
    private fun sendPlaybackInfo(output: OutputStream) {
        val posMs = playerManager.currentPositionMs.value
        val durMs = playerManager.durationMs.value
        val posSec = (posMs / 1000.0).coerceAtLeast(0.0)
        val durSec = (durMs / 1000.0).coerceAtLeast(0.0)
        val rate = if (playerManager.playbackState.value == PlaybackState.PLAYING) 1.0 else 0.0

        val plist = """<?xml version="1.0" encoding="UTF-8"?>
<!DOCTYPE plist PUBLIC "-//Apple//DTD PLIST 1.0//EN" "http://www.apple.com/DTDs/PropertyList-1.0.dtd">
<plist version="1.0">
<dict>
    <key>duration</key>
    <real>$durSec</real>
    <key>position</key>
    <real>$posSec</real>
    <key>rate</key>
    <real>$rate</real>
    <key>playbackBufferEmpty</key>
    <false/>
    <key>playbackBufferFull</key>
    <false/>
    <key>playbackLikelyToKeepUp</key>
    <true/>
    <key>readyToPlay</key>
    <true/>
    <key>loadedTimeRanges</key>
    <array>
        <dict>
            <key>duration</key>
            <real>$durSec</real>
            <key>start</key>
            <real>0.0</real>
        </dict>
    </array>
    <key>seekableTimeRanges</key>
    <array>
        <dict>
            <key>duration</key>
            <real>$durSec</real>
            <key>start</key>
            <real>0.0</real>
        </dict>
    </array>
</dict>
</plist>""".trimIndent()
        sendHttpResponse(output, 200, "OK", "text/x-apple-plist+xml", plist)
    }

    private fun sendEmptyPlist(output: OutputStream) {
        val plist = """<?xml version="1.0" encoding="UTF-8"?>
<!DOCTYPE plist PUBLIC "-//Apple//DTD PLIST 1.0//EN" "http://www.apple.com/DTDs/PropertyList-1.0.dtd">
<plist version="1.0">
<dict/>
</plist>"""
        sendHttpResponse(output, 200, "OK", "text/x-apple-plist+xml", plist)
    }

    /**
     * Content-Length counts UTF-8 bytes rather than characters, so a name with multibyte
     * characters still frames the reply correctly. Keep-alive fits the request loop in
     * handleClient, which also does the flush.
     */
    private fun sendHttpResponse(
        output: OutputStream,
        code: Int,
        statusText: String,
        contentType: String,
        body: String
    ) {
        val bodyBytes = body.toByteArray(Charsets.UTF_8)
        val response = "HTTP/1.1 $code $statusText\r\n" +
                "Content-Type: $contentType\r\n" +
                "Content-Length: ${bodyBytes.size}\r\n" +
                "Server: AirTunes/220.68\r\n" +
                "Connection: keep-alive\r\n\r\n"
        output.write(response.toByteArray(Charsets.UTF_8))
        if (bodyBytes.isNotEmpty()) {
            output.write(bodyBytes)
        }
    }

    /**
     * Reads one byte at a time so that no body bytes are taken past the header block. A line ends
     * only at CRLF, and a lone LF stays inside the line. Returns at the first empty line; at end
     * of stream it returns the lines read so far, or null if there are none.
     */
    private fun readHeaders(input: InputStream): List<String>? {
        val headers = mutableListOf<String>()
        val buffer = ByteArrayOutputStream()
        var prevByte = -1
        while (true) {
            val currByte = input.read()
            if (currByte == -1) break
            if (prevByte == '\r'.code && currByte == '\n'.code) {
                val line = buffer.toByteArray()
                // The CR was buffered before its LF arrived, so it is removed here: "Host: x\r"
                // becomes "Host: x".
                val lineStr = if (line.isNotEmpty() && line.last() == '\r'.code.toByte()) {
                    String(line, 0, line.size - 1, Charsets.UTF_8)
                } else {
                    String(line, Charsets.UTF_8)
                }
                buffer.reset()
                if (lineStr.isEmpty()) {
                    return headers
                }
                headers.add(lineStr)
            } else {
                buffer.write(currByte)
            }
            prevByte = currByte
        }
        return if (headers.isEmpty()) null else headers
    }

    /**
     * Reads up to length bytes in 8 KiB pieces and returns fewer if the stream ends first. The
     * initial capacity is capped, so a large declared length does not allocate the whole size in
     * advance.
     */
    private fun readBody(input: InputStream, length: Int): ByteArray {
        val body = ByteArrayOutputStream(minOf(length, 8192))
        val chunk = ByteArray(8192)
        var bytesRead = 0
        while (bytesRead < length) {
            val r = input.read(chunk, 0, minOf(chunk.size, length - bytesRead))
            if (r == -1) break
            body.write(chunk, 0, r)
            bytesRead += r
        }
        return body.toByteArray()
    }

    /**
     * Skips the request line at index 0. Keys are trimmed and lower-cased with Locale.US, so
     * lookups like "content-length" match whatever case the sender used. The value is everything
     * after the first colon, lines without a colon are dropped, and a repeated key keeps its last
     * value.
     */
    private fun parseHeaderMap(headers: List<String>): Map<String, String> {
        val map = mutableMapOf<String, String>()
        for (i in 1 until headers.size) {
            val line = headers[i]
            val idx = line.indexOf(':')
            if (idx != -1) {
                val key = line.substring(0, idx).trim().lowercase(Locale.US)
                val value = line.substring(idx + 1).trim()
                map[key] = value
            }
        }
        return map
    }
}
