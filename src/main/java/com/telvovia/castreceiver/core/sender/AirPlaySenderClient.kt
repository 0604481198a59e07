package com.telvovia.castreceiver.core.sender

import android.util.Log
import com.telvovia.castreceiver.CastReceiverApp
import com.telvovia.castreceiver.R
import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * AirPlaySenderClient
 *
 * Stuurt een AirPlay-afspeelverzoek naar een AirPlay-ontvanger, via het AirPlay v1 media-protocol:
 *   POST http://<ip>:<port>/play
 *   met een text/parameters-body "Content-Location: <url>" en "Start-Position: <sec>"
 *
 * Dit werkt zolang de ontvanger de opgegeven URL kan bereiken.
 */
class AirPlaySenderClient(val device: DiscoveredDevice) {

    private val TAG = "AirPlaySenderClient"
    /**
     * SupervisorJob keeps one failed child from cancelling the whole scope.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    private val _isPlaying = MutableStateFlow(false)
    val isPlaying: StateFlow<Boolean> = _isPlaying.asStateFlow()

    private val _positionMs = MutableStateFlow(0L)
    val positionMs: StateFlow<Long> = _positionMs.asStateFlow()

    private val _durationMs = MutableStateFlow(0L)
    val durationMs: StateFlow<Long> = _durationMs.asStateFlow()

    private val _errorMessage = MutableStateFlow<String?>(null)
    val errorMessage: StateFlow<String?> = _errorMessage.asStateFlow()

    private var statusJob: Job? = null

    /**
     * Start de playback van een media-URL op de ontvanger.
     * @param mediaUrl  de URL die de ontvanger moet laden
     * @param title     titel (wordt niet naar de ontvanger gestuurd)
     * @param startPositionSec  startpositie in seconden (0 = begin)
     */
    suspend fun playMedia(
        mediaUrl: String,
        title: String,
        startPositionSec: Double = 0.0
    ): Boolean = withContext(Dispatchers.IO) {
        try {
            val endpoint = URL("http://${device.ip}:${device.port}/play")
            val conn = endpoint.openConnection() as HttpURLConnection
            conn.requestMethod = "POST"
            conn.connectTimeout = 6_000
            conn.readTimeout = 6_000
            conn.doOutput = true
            conn.setRequestProperty("Content-Type", "text/parameters")
            conn.setRequestProperty("User-Agent", "MediaControl/1.0")

            val body = buildString {
                appendLine("Content-Location: $mediaUrl")
                appendLine("Start-Position: $startPositionSec")
            }
            // use closes the stream after writing, before the response code is read.
            OutputStreamWriter(conn.outputStream).use { it.write(body) }

            val code = conn.responseCode
            if (code in 200..299) {
                _isPlaying.value = true
                _errorMessage.value = null
                // Polling only starts after the receiver accepts the request.
                startStatusPolling()
                true
            } else if (code == 403) {
                _errorMessage.value = CastReceiverApp.str(R.string.sender_err_airplay_locked)
                false
            } else {
                _errorMessage.value = CastReceiverApp.str(R.string.sender_err_airplay_http, code)
                false
            }
        } catch (e: Exception) {
            Log.e(TAG, "AirPlay playMedia fout", e)
            // A null exception message is passed as an empty string.
            _errorMessage.value = CastReceiverApp.str(R.string.sender_err_airplay_connect, e.message ?: "")
            false
        }
    }

    /** Pauzeer de playback op de ontvanger. */
    suspend fun pause(): Boolean = withContext(Dispatchers.IO) {
        sendPost("/rate?value=0.000000").also { if (it) _isPlaying.value = false }
    }

    /** Hervat de playback op de ontvanger. */
    suspend fun resume(): Boolean = withContext(Dispatchers.IO) {
        sendPost("/rate?value=1.000000").also { if (it) _isPlaying.value = true }
    }

    /** Spring naar een positie in de stream. */
    suspend fun seekTo(positionMs: Long): Boolean = withContext(Dispatchers.IO) {
        // Milliseconds become fractional seconds, so 1500 ms is sent as 1.5.
        val sec = positionMs / 1000.0
        sendPost("/scrub?position=$sec").also { if (it) _positionMs.value = positionMs }
    }

    /** Stop de playback op de ontvanger. */
    suspend fun stop(): Boolean = withContext(Dispatchers.IO) {
        // Polling stops before /stop so a late poll can't overwrite the reset state below.
        stopStatusPolling()
        val ok = sendPost("/stop")
        // Local state is reset even when the /stop request fails.
        _isPlaying.value = false
        _positionMs.value = 0L
        ok
    }

    // ── Interne helpers ──────────────────────────────────────────────────────

    private fun startStatusPolling() {
        // Cancels any earlier loop, so at most one poll runs per client.
        stopStatusPolling()
        statusJob = scope.launch {
            while (isActive) {
                // The delay comes first, so the first status check runs one second after playback
                // starts.
                delay(1_000)
                fetchPlaybackInfo()
            }
        }
    }

    private fun stopStatusPolling() {
        statusJob?.cancel()
        statusJob = null
    }

    /** Haal /playback-info op (AirPlay v1-statuscheck). */
    private suspend fun fetchPlaybackInfo() = withContext(Dispatchers.IO) {
        try {
            val url = URL("http://${device.ip}:${device.port}/playback-info")
            val conn = url.openConnection() as HttpURLConnection
            conn.requestMethod = "GET"
            conn.connectTimeout = 3_000
            conn.readTimeout = 3_000
            conn.setRequestProperty("User-Agent", "MediaControl/1.0")
            // Non-2xx replies are ignored and the last known state stays.
            if (conn.responseCode in 200..299) {
                val reader = BufferedReader(InputStreamReader(conn.inputStream))
                parsePlaybackInfo(reader.use { it.readText() })
            }
        } catch (_: Exception) { /* negeer netwerkfouten bij polling */ }
    }

    private fun parsePlaybackInfo(text: String) {
        // /playback-info answers a plist: <key>duration</key><real>12.5</real>
        fun extract(key: String): Double? {
            // Only the first occurrence counts, minus signs are never matched, and a value like
            // "1.2.3" becomes null.
            val regex = Regex("<key>$key</key>\\s*<(?:real|integer)>([0-9.]+)<")
            return regex.find(text)?.groupValues?.get(1)?.toDoubleOrNull()
        }
        val duration = extract("duration")
        val position = extract("position")
        val rate = extract("rate")

        // A zero or missing duration keeps the last known value; 12.5 s becomes 12500 ms.
        duration?.let { if (it > 0) _durationMs.value = (it * 1000).toLong() }
        position?.let { _positionMs.value = (it * 1000).toLong() }
        // Rate 0 means paused and any positive rate means playing, matching the values pause() and
        // resume() send.
        rate?.let { _isPlaying.value = it > 0.0 }
    }

    private fun sendPost(endpoint: String): Boolean {
        return try {
            val url = URL("http://${device.ip}:${device.port}$endpoint")
            val conn = url.openConnection() as HttpURLConnection
            conn.requestMethod = "POST"
            conn.connectTimeout = 4_000
            conn.readTimeout = 4_000
            conn.setRequestProperty("User-Agent", "MediaControl/1.0")
            conn.responseCode in 200..299
        } catch (e: Exception) {
            Log.w(TAG, "sendPost $endpoint fout: ${e.message}")
            false
        }
    }

    /**
     * Stel het volume in op de ontvanger.
     *
     * Het volume wordt in **decibel** verstuurd via de /volume-endpoint:
     *   POST http://<ip>:<port>/volume?volume=<dB>
     *
     * Het lineaire volume (0.0–1.0) wordt op een lineaire dB-schaal gemapt:
     *   v ≤ 0.01 → -144 dB (uit)
     *   v = 1.0  →    0 dB (max)
     *
     * @param volume lineair volume 0.0–1.0 (wordt naar dB omgezet)
     * @return true bij succes (HTTP 2xx)
     */
    suspend fun setVolume(volume: Float): Boolean = withContext(Dispatchers.IO) {
        val v = volume.coerceIn(0f, 1f)
        // v≈0 is volledige mute; verder 1.0 → 0 dB (max) en 0.5 → -15 dB.
        val db = if (v <= 0.01f) -144.0f else (v - 1f) * 30f
        sendPost("/volume?volume=$db")
    }

    fun release() {
        stopStatusPolling()
        // After this the scope is cancelled, and coroutines launched on it never run, so this
        // client can't poll again.
        scope.cancel()
    }
}
