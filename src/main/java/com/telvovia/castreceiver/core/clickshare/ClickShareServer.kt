/*
 * Answers a small HTTP API for a wireless presentation button and drives the receiver's player
 * from it. handleRequest() takes an already parsed request and routes on URI and method. It
 * returns an HTTP status with a content type and body, or null when the route is unknown or the
 * feature is off in prefs. Two state flows, isSharing and activeSession, hold the share state that
 * the status endpoint reports. Player calls are posted to the main looper, so a response can be
 * built before media loading starts.
 */
package com.telvovia.castreceiver.core.clickshare

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.telvovia.castreceiver.core.cast.CastSessionManager
import com.telvovia.castreceiver.data.ReceiverPreferences
import com.telvovia.castreceiver.player.CastMediaItem
import com.telvovia.castreceiver.player.CastPlayerManager
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONObject

/**
 * Barco ClickShare Receiver Middleware:
 * Emuleert de HTTP-API van Barco ClickShare voor draadloze presentaties.
 */
class ClickShareServer(
    private val context: Context,
    private val sessionManager: CastSessionManager,
    private val playerManager: CastPlayerManager,
    private val prefs: ReceiverPreferences
) {
    private val TAG = "ClickShareServer"
    /**
     * Player actions go through this handler so they run on the main thread, whatever thread
     * handleRequest() is called on.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Set to true by the start routes and to false by the stop route; the status endpoint reads
     * it.
     */
    private val _isSharing = MutableStateFlow(false)
    val isSharing: StateFlow<Boolean> = _isSharing.asStateFlow()

    /**
     * Holds only the latest session: a new POST to /v1.0/sessions replaces it, and the stop route
     * clears it.
     */
    private val _activeSession = MutableStateFlow<ClickShareSession?>(null)
    val activeSession: StateFlow<ClickShareSession?> = _activeSession.asStateFlow()

    /** Handles ClickShare HTTP GET / POST calls; returns null for requests it does not handle. */
    fun handleRequest(
        uri: String,
        method: String,
        headers: Map<String, String>,
        body: String,
        localIp: String,
        port: Int
    ): Pair<Int, Pair<String, String>>? {
        // With the preference off, every request returns null, including the web page.
        if (!prefs.clickShareEnabled) return null

        // Branches are checked in order. The presentation and stop routes match on the URI alone,
        // so any method starts or stops sharing.
        return when {
            // ClickShare web page
            uri == "/clickshare" || uri == "/barco" -> {
                val html = generateClickShareWebPage(localIp, port)
                Pair(200, Pair("text/html; charset=utf-8", html))
            }

            // API Endpoint: Current Status Query (ClickShare-compatible)
            uri == "/v1.0/configuration/system/status" && method == "GET" -> {
                val payload = JSONObject().apply {
                    put("status", if (_isSharing.value) "sharing" else "ready")
                    put("sharing", _isSharing.value)
                    put("in_call", false)
                    // At most one session is tracked, so this is always 1 or 0.
                    put("connected_buttons", if (_activeSession.value != null) 1 else 0)
                    put("friendly_name", prefs.deviceName)
                    put("model", "CS-200")
                    put("ip_address", localIp)
                }
                Pair(200, Pair("application/json", payload.toString()))
            }

            // API Endpoint: Version info query
            uri == "/v1.0/configuration/system/version" && method == "GET" -> {
                val payload = JSONObject().apply {
                    put("model", "CS-200")
                    put("version", "1.12.0.4")
                    put("api_version", "1.0")
                    // Derived from the device id: an id starting with a1b2c3d4 gives CS-A1B2C3D4,
                    // and an id shorter than eight characters is used whole.
                    put("serial_number", "CS-" + prefs.deviceId.take(8).uppercase())
                }
                Pair(200, Pair("application/json", payload.toString()))
            }

            // API Endpoint: Create Presentation Session (POST)
            uri == "/v1.0/sessions" && method == "POST" -> {
                // The id is cs_ followed by the current time in milliseconds.
                val sessionId = "cs_" + System.currentTimeMillis()
                val session = ClickShareSession(sessionId, localIp)
                _activeSession.value = session
                sessionManager.log("🔘 Barco ClickShare client gekoppeld ($sessionId)")

                val payload = JSONObject().apply {
                    put("session_id", sessionId)
                    put("status", "connected")
                    // Both URLs are built from the receiver's own address. The RTSP URL is the
                    // same default that the start route plays.
                    put("rtsp_url", "rtsp://$localIp:7236/clickshare")
                    put("presentation_url", "http://$localIp:$port/present")
                }
                Pair(200, Pair("application/json", payload.toString()))
            }

            // API Endpoint: Start Stream or Presentation
            (uri == "/v1.0/presentation" || uri == "/v1.0/streams/start") -> {
                // Sharing is marked true before the body is read and does not depend on what the
                // player does.
                _isSharing.value = true
                sessionManager.log("🔘 Barco ClickShare presentatie gestart")

                var title = "Barco ClickShare Presentatie"
                var streamUrl = "rtsp://$localIp:7236/clickshare"

                // A blank body or invalid JSON keeps both defaults, and optString falls back to
                // the default for each missing key.
                try {
                    if (body.isNotBlank()) {
                        val json = JSONObject(body)
                        title = json.optString("title", title)
                        streamUrl = json.optString("stream_url", streamUrl)
                    }
                } catch (e: Exception) {
                    // Ignore parsing issues on wireless clients
                }

                // The stream URL becomes the media content id, typed as an MPEG transport stream.
                val item = CastMediaItem(
                    contentId = streamUrl,
                    contentType = "video/mp2t",
                    title = title,
                    subtitle = "Barco ClickShare Draadloze Diashow",
                    protocol = "ClickShare"
                )
                // Posted rather than called, so loadMedia runs on the main thread and the reply
                // below is built without waiting for it.
                mainHandler.post {
                    playerManager.loadMedia(item, autoplay = true)
                }

                val payload = JSONObject().apply {
                    put("status", "ok")
                    put("sharing", true)
                    put("message", "Presentatie gestart op receiver")
                }
                Pair(200, Pair("application/json", payload.toString()))
            }

            // API Endpoint: Stop Stream or Presentation
            uri == "/v1.0/streams/stop" -> {
                // Resets both flows, so the status endpoint afterwards reports ready with 0
                // connected buttons.
                _isSharing.value = false
                _activeSession.value = null
                sessionManager.log("🔘 Barco ClickShare presentatie gestopt")

                // Queued for the main thread, like loadMedia in the start route.
                mainHandler.post {
                    playerManager.stop()
                }

                val payload = JSONObject().apply {
                    put("status", "ok")
                    put("sharing", false)
                }
                Pair(200, Pair("application/json", payload.toString()))
            }

            else -> null
        }
    }

    /**
     * Builds the page served at /clickshare and /barco, with the device name in the title and
     * heading. Its button script POSTs a JSON title to /v1.0/presentation, which the start route
     * reads. A link leads to /present.
     */
    private fun generateClickShareWebPage(localIp: String, port: Int): String {
        val deviceName = prefs.deviceName
        return """
<!DOCTYPE html>
<html lang="nl">
<head>
  <meta charset="utf-8">
  <meta name="viewport" content="width=device-width, initial-scale=1.0">
  <title>Barco ClickShare • $deviceName</title>
  <style>
    body { background: #0b1120; color: #fff; font-family: system-ui, -apple-system, sans-serif; display: flex; flex-direction: column; align-items: center; justify-content: center; min-height: 100vh; margin: 0; padding: 20px; text-align: center; }
    .card { background: #1e293b; border-radius: 24px; padding: 36px; max-width: 480px; width: 100%; box-shadow: 0 20px 40px rgba(0,0,0,0.5); border: 1px solid #334155; }
    .button-icon { width: 120px; height: 120px; border-radius: 50%; background: #e11d48; margin: 0 auto 24px auto; display: flex; align-items: center; justify-content: center; cursor: pointer; box-shadow: 0 0 30px rgba(225,29,72,0.6); transition: transform 0.2s, box-shadow 0.2s; }
    .button-icon:hover { transform: scale(1.06); box-shadow: 0 0 45px rgba(225,29,72,0.8); }
    .button-icon:active { transform: scale(0.96); }
    .ring { width: 90px; height: 90px; border: 4px solid #fff; border-radius: 50%; display: flex; align-items: center; justify-content: center; font-size: 2rem; }
    h1 { font-size: 1.4rem; margin-bottom: 8px; }
    p { font-size: 0.9rem; color: #94a3b8; line-height: 1.5; margin-bottom: 24px; }
    .status-badge { display: inline-block; padding: 6px 14px; background: rgba(16,185,129,0.2); color: #10b981; border: 1px solid #10b981; border-radius: 999px; font-size: 0.8rem; font-weight: 700; margin-bottom: 20px; }
    .portal-link { display: block; color: #38bdf8; text-decoration: none; font-size: 0.85rem; font-weight: 600; margin-top: 20px; }
    .portal-link:hover { text-decoration: underline; }
  </style>
</head>
<body>
  <div class="card">
    <div class="status-badge">● CLICKSHARE ONTVANGER ACTIEF</div>
    <div class="button-icon" onclick="startClickShare()">
      <div class="ring">🔘</div>
    </div>
    <h1>$deviceName</h1>
    <p>Klik op de ClickShare Button om direct je scherm draadloos te delen in deze vergaderruimte.</p>
    <a href="/present" class="portal-link">📊 Of open de interactieve PowerPoint Presentatie Portal &rarr;</a>
  </div>

  <script>
    async function startClickShare() {
      try {
        const stream = await navigator.mediaDevices.getDisplayMedia({ video: true, audio: true });
        alert('Schermdeling gestart! Je stream wordt nu op het grote scherm getoond.');
        await fetch('/v1.0/presentation', {
          method: 'POST',
          headers: {'Content-Type': 'application/json'},
          body: JSON.stringify({ title: 'Barco ClickShare Draadloze Sessie' })
        });
      } catch (e) {
        alert('Schermdeling geannuleerd.');
      }
    }
  </script>
</body>
</html>
        """.trimIndent()
    }
}
