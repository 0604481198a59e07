package com.telvovia.castreceiver.core.sender

import android.util.Log
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Client voor het starten van YouTube op een Smart-TV via het
 * DIAL-protocol (Discovery And Launch).
 *
 * Protocol: `POST http://<ip>:<poort>/apps/YouTube`
 * body (form-encoded): `v=<videoId>`
 */
class DialSenderClient(
  val deviceIp: String,
  val dialPort: Int = 8008
) {

  private val TAG = "DialSenderClient"

  /**
   * Start YouTube op de TV voor de gegeven videoId. Probeert
   * twee poorten (dialPort, standaard 8008, en daarna 8001).
   *
   * @return true als HTTP-status 2xx of 303 ontvangen werd.
   */
  suspend fun launchYouTube(videoId: String): Boolean = withContext(Dispatchers.IO) {
    // dialPort is tried first, then 8001; if dialPort is 8001 the same port is tried twice.
    val portCandidates = listOf(dialPort, 8001)
    for (port in portCandidates) {
      try {
        val url = URL("http://$deviceIp:$port/apps/YouTube")
        val conn = url.openConnection() as HttpURLConnection
        conn.requestMethod = "POST"
        conn.connectTimeout = 3500
        conn.readTimeout = 3500
        conn.doOutput = true
        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
        // videoId goes into the body as-is, without URL encoding.
        val body = "v=$videoId"
        OutputStreamWriter(conn.outputStream).use { it.write(body) }
        val code = conn.responseCode
        conn.disconnect()
        // 303 counts as a launch as well; any other code or exception moves on to the next port.
        if (code in 200..299 || code == HttpURLConnection.HTTP_SEE_OTHER) {
          Log.d(TAG, "DIAL YouTube gestart op $url voor video $videoId (HTTP $code)")
          return@withContext true
        }
      } catch (e: Exception) {
        Log.d(TAG, "DIAL POST naar http://$deviceIp:$port/apps/YouTube mislukt: ${e.message}")
      }
    }
    false
  }

  /**
   * Stopt de YouTube-app.
   */
  suspend fun stopYouTube(): Boolean = withContext(Dispatchers.IO) {
    val portCandidates = listOf(dialPort, 8001)
    for (port in portCandidates) {
      try {
        val url = URL("http://$deviceIp:$port/apps/YouTube/run")
        val conn = url.openConnection() as HttpURLConnection
        conn.requestMethod = "DELETE"
        conn.connectTimeout = 3000
        conn.readTimeout = 3000
        val code = conn.responseCode
        conn.disconnect()
        // Unlike launch, only 2xx counts here; 303 goes on to the next port.
        if (code in 200..299) return@withContext true
      } catch (_: Exception) {
        // Volgende poort.
      }
    }
    // Reached only when no port answered with 2xx.
    false
  }
}
