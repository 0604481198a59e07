/*
 * Presents a media URL on a networked receiver over plain HTTP with JSON bodies, and exposes the
 * outcome as read-only StateFlows. connectAndPresent makes two POSTs in a row: the first opens a
 * session and reads its id, and the second pushes the title and stream URL tagged with that id.
 * Only the second reply decides success. disconnect posts a stop request, ignores any failure, and
 * then resets the local playing flag and session id.
 */
package com.telvovia.castreceiver.core.sender

import android.util.Log
import com.telvovia.castreceiver.CastReceiverApp
import com.telvovia.castreceiver.R
import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Client voor uitsturen naar Barco ClickShare draadloze presentatiesystemen.
 * Maakt presentatiesessie aan en streamt URL of media naar de draadloze ontvanger.
 */
class ClickShareSenderClient(private val device: DiscoveredDevice) {

  private val TAG = "ClickShareSenderClient"

  private val _isPlaying = MutableStateFlow(false)
  val isPlaying: StateFlow<Boolean> = _isPlaying.asStateFlow()

  private val _positionMs = MutableStateFlow(0L)
  val positionMs: StateFlow<Long> = _positionMs.asStateFlow()

  private val _durationMs = MutableStateFlow(0L)
  val durationMs: StateFlow<Long> = _durationMs.asStateFlow()

  private val _errorMessage = MutableStateFlow<String?>(null)
  val errorMessage: StateFlow<String?> = _errorMessage.asStateFlow()

  /**
   * Set by connectAndPresent from the session reply and cleared by disconnect. A non-2xx session
   * reply leaves it unchanged, so the push then carries whatever it held before, or an empty
   * string when it is null.
   */
  private var sessionId: String? = null

  /**
   * Stuurt presentatieverzoek naar de ClickShare ontvanger.
   */
  suspend fun connectAndPresent(mediaUrl: String, title: String): Boolean {
    return withContext(Dispatchers.IO) {
      try {
        // Clears the previous error so that a failed attempt shows only its own message.
        _errorMessage.value = null
        // ClickShare REST API voor sessie starten
        val sessionUrl = URL("http://${device.ip}:${device.port}/v1.0/sessions")
        val connection = sessionUrl.openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.connectTimeout = 5000
        connection.readTimeout = 5000
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "application/json")

        val sessionRequest = JSONObject().apply {
          put("client_name", "Android Cast App")
        }

        val writer = OutputStreamWriter(connection.outputStream)
        writer.write(sessionRequest.toString())
        writer.flush()
        writer.close()

        val statusCode = connection.responseCode
        // A non-2xx session reply is not treated as a failure, so control still falls through to
        // the presentation push.
        if (statusCode in 200..299) {
          val reader = BufferedReader(InputStreamReader(connection.inputStream))
          val response = reader.readText()
          reader.close()
          val json = JSONObject(response)
          // optString returns "cs_active" when the reply has no session_id key, but a body that is
          // not JSON throws and ends in the catch block.
          sessionId = json.optString("session_id", "cs_active")
        }
        connection.disconnect()

        // Verstuur content naar ClickShare
        val pushUrl = URL("http://${device.ip}:${device.port}/v1.0/presentation")
        val pushConnection = pushUrl.openConnection() as HttpURLConnection
        pushConnection.requestMethod = "POST"
        pushConnection.connectTimeout = 5000
        pushConnection.readTimeout = 5000
        pushConnection.doOutput = true
        pushConnection.setRequestProperty("Content-Type", "application/json")

        val pushRequest = JSONObject().apply {
          put("title", title)
          put("stream_url", mediaUrl)
          put("session_id", sessionId ?: "")
        }

        val writerPush = OutputStreamWriter(pushConnection.outputStream)
        writerPush.write(pushRequest.toString())
        writerPush.flush()
        writerPush.close()

        val pushCode = pushConnection.responseCode
        pushConnection.disconnect()

        // The result depends only on the push status. For example, 201 sets isPlaying and returns
        // true, while 404 stores the refusal message with 404 and returns false, leaving isPlaying
        // as it was.
        if (pushCode in 200..299) {
          _isPlaying.value = true
          Log.d(TAG, "Succesvol gepresenteerd naar ClickShare ${device.name}")
          true
        } else {
          _errorMessage.value = CastReceiverApp.str(R.string.sender_err_clickshare_refused, pushCode)
          false
        }
      } catch (e: Exception) {
        // Any exception from either request, including timeouts, lands here, and the message uses
        // an empty string when the exception text is null.
        Log.e(TAG, "Fout bij ClickShare presentatie: ${e.message}", e)
        _errorMessage.value = CastReceiverApp.str(R.string.sender_err_clickshare_connect, e.message ?: "")
        false
      }
    }
  }

  /**
   * Stopt presentatie op ClickShare ontvanger.
   */
  suspend fun disconnect() {
    withContext(Dispatchers.IO) {
      try {
        val url = URL("http://${device.ip}:${device.port}/v1.0/streams/stop")
        val connection = url.openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.connectTimeout = 3000
        // Reading responseCode is what sends the request and waits for the reply, and the value
        // itself is discarded.
        connection.responseCode
        connection.disconnect()
      } catch (e: Exception) {
        // Negeren
      }
      // Runs whether or not the stop request succeeded, so the local state always resets even when
      // the receiver cannot be reached.
      _isPlaying.value = false
      sessionId = null
    }
  }
}
