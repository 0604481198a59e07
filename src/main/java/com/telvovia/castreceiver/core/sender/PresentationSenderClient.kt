/*
 * Drives a presentation on a discovered device over plain HTTP by posting JSON to the device's
 * /api/presentation endpoints and mirroring the outcome in read-only state flows that a UI can
 * collect. loadPresentation is meant to come first: on a 2xx reply it marks playback as running
 * and resets the slide to 1, after which sendAction moves the local slide counter. Both calls run
 * on Dispatchers.IO and turn every exception into a false result instead of throwing. positionMs
 * and durationMs are never written in this class, so they stay at 0.
 */
package com.telvovia.castreceiver.core.sender

import android.util.Log
import com.telvovia.castreceiver.CastReceiverApp
import com.telvovia.castreceiver.R
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONObject

/**
 * PresentationSenderClient: Mobiele app als presentatie-afstandsbediening.
 */
class PresentationSenderClient(
    private val device: DiscoveredDevice,
) {
    private val TAG = "PresentationSenderClient"

    private val _isPlaying = MutableStateFlow(false)
    val isPlaying: StateFlow<Boolean> = _isPlaying.asStateFlow()

    private val _currentSlide = MutableStateFlow(1)
    val currentSlide: StateFlow<Int> = _currentSlide.asStateFlow()

    private val _positionMs = MutableStateFlow(0L)
    val positionMs: StateFlow<Long> = _positionMs.asStateFlow()

    private val _durationMs = MutableStateFlow(0L)
    val durationMs: StateFlow<Long> = _durationMs.asStateFlow()

    /**
     * Holds a localized message from the last failed load, is cleared at the start of every load,
     * and is never set by sendAction.
     */
    private val _errorMessage = MutableStateFlow<String?>(null)
    val errorMessage: StateFlow<String?> = _errorMessage.asStateFlow()

    /**
     * totalSlides is only sent to the device and does not bound currentSlide, so repeated "next"
     * actions can count past it.
     */
    suspend fun loadPresentation(title: String, url: String, totalSlides: Int = 10): Boolean =
        withContext(Dispatchers.IO) {
            try {
                _errorMessage.value = null
                val endpoint = "http://${device.ip}:${device.port}/api/presentation/load"
                val conn = URL(endpoint).openConnection() as HttpURLConnection
                conn.requestMethod = "POST"
                conn.connectTimeout = 5000
                conn.readTimeout = 5000
                conn.doOutput = true
                conn.setRequestProperty("Content-Type", "application/json")

                val body = JSONObject().apply {
                    put("title", title)
                    put("url", url)
                    put("totalSlides", totalSlides)
                    put("mode", "web_slides")
                }
                val writer = OutputStreamWriter(conn.outputStream)
                writer.write(body.toString())
                writer.flush()
                writer.close()

                // Reading responseCode after the output is closed sends the request and blocks
                // until the reply or the 5 second read timeout.
                val code = conn.responseCode
                // Only the status code is used, so the response body is never read before the
                // connection closes.
                conn.disconnect()

                // A 204 counts as success, while a 404 stores an error message that carries the
                // code 404.
                if (code in 200..299) {
                    _isPlaying.value = true
                    _currentSlide.value = 1
                    Log.d(TAG, "Presentatie geladen op ${device.name}")
                    true
                } else {
                    _errorMessage.value = CastReceiverApp.str(R.string.sender_err_presentation_load, code)
                    false
                }
            } catch (e: Exception) {
                // A null exception message is formatted as an empty string.
                _errorMessage.value = CastReceiverApp.str(R.string.sender_err_presentation_connect, e.message ?: "")
                false
            }
        }

    /**
     * The slide field is sent only when slide is above 0, so the default of 0 leaves it out.
     */
    suspend fun sendAction(action: String, slide: Int = 0): Boolean = withContext(Dispatchers.IO) {
        try {
            val endpoint = "http://${device.ip}:${device.port}/api/presentation/action"
            val conn = URL(endpoint).openConnection() as HttpURLConnection
            conn.requestMethod = "POST"
            // Uses shorter timeouts than loadPresentation, 3 seconds instead of 5.
            conn.connectTimeout = 3000
            conn.readTimeout = 3000
            conn.doOutput = true
            conn.setRequestProperty("Content-Type", "application/json")

            val body = JSONObject().apply {
                put("action", action)
                if (slide > 0) put("slide", slide)
            }
            val writer = OutputStreamWriter(conn.outputStream)
            writer.write(body.toString())
            writer.flush()
            writer.close()

            // The slide state below follows only an action the device accepted, and "prev" never
            // goes below 1.
            val code = conn.responseCode
            conn.disconnect()

            // Update lokale state
            if (code in 200..299) when (action) {
                "next" -> _currentSlide.value = _currentSlide.value + 1
                "prev" -> { if (_currentSlide.value > 1) _currentSlide.value = _currentSlide.value - 1 }
                "first" -> _currentSlide.value = 1
            }
            // Any action the device accepts returns true, including actions the when block above
            // ignores, which leave currentSlide unchanged.
            code in 200..299
        } catch (e: Exception) {
            // Failures here leave errorMessage untouched, so callers only see the false result.
            false
        }
    }

    /**
     * Only clears the local playing flag, sends nothing to the device and leaves currentSlide as
     * it was.
     */
    suspend fun disconnect() = withContext(Dispatchers.IO) {
        _isPlaying.value = false
    }
}
