/*
 * Runs an HTTP server (port 8008 by default) that answers device-info, device-description and
 * DIAL-style app endpoints, and can hand requests to optional presentation, click-share and UPnP
 * delegate servers. serve() works in a fixed order: it answers CORS preflight, flattens the
 * request body into one postData string, tries each delegate, and then uses a URI table of local
 * handlers. For delegates, the first non-null (status, (mimeType, body)) result wins. The app
 * handlers share per-app running flags: a POST sets the flag, a DELETE clears it, and other
 * methods report it back as DIAL XML. Launch payloads go to the two launch callbacks; if a
 * callback is null, the flag still changes.
 */
package com.telvovia.castreceiver.core.http

import android.content.Context
import android.util.Log
import com.telvovia.castreceiver.core.cast.CastSessionManager
import com.telvovia.castreceiver.core.clickshare.ClickShareServer
import com.telvovia.castreceiver.core.presentation.PresentationServer
import com.telvovia.castreceiver.core.upnp.UpnpRendererServer
import com.telvovia.castreceiver.core.utils.NetworkUtils
import com.telvovia.castreceiver.data.ReceiverPreferences
import fi.iki.elonen.NanoHTTPD
import java.io.ByteArrayInputStream
import org.json.JSONObject

/**
 * Every delegate is nullable, so a receiver built without them still answers the local endpoints
 * and returns 404 for the paths those delegates would have handled.
 */
class EurekaHttpServer(
    private val context: Context,
    private val port: Int = 8008,
    private val sessionManager: CastSessionManager,
    private val prefs: ReceiverPreferences,
    private val upnpRenderer: UpnpRendererServer? = null,
    private val presentationServer: PresentationServer? = null,
    private val clickShareServer: ClickShareServer? = null
) : NanoHTTPD(port) {

    private val TAG = "EurekaHttpServer"

    @Volatile
    private var isNetflixRunning = false

    @Volatile
    private var isYouTubeRunning = false

    /**
     * These run synchronously on the request thread before the 201 reply is built, so a slow
     * callback delays the sender's response.
     */
    var onNetflixLaunchRequested: ((String) -> Unit)? = null
    var onYouTubeLaunchRequested: ((String) -> Unit)? = null

    /**
     * Recomputed on every read, so it follows network changes instead of caching the address from
     * construction time.
     */
    val localIpAddress: String
        get() = NetworkUtils.getLocalIpAddress(context)

    override fun serve(session: IHTTPSession): Response {
        val uri = session.uri
        val method = session.getMethod()
        // One snapshot per request, so every handler and header in this response uses the same
        // address even if the network changes mid-request.
        val localIpAddress = this.localIpAddress

        Log.d(TAG, "HTTP $method $uri van ${session.getRemoteIpAddress()}")

        // CORS headers
        if (method === Method.OPTIONS) {
            // Preflight is answered for any path before the delegates run, so no delegate ever
            // sees an OPTIONS request.
            val corsResponse = newFixedLengthResponse(Response.Status.OK, "text/plain", "")
            corsResponse.addHeader("Access-Control-Allow-Origin", "*")
            corsResponse.addHeader("Access-Control-Allow-Methods", "GET, POST, PUT, DELETE, OPTIONS")
            corsResponse.addHeader("Access-Control-Allow-Headers", "Content-Type, Authorization, X-Requested-With")
            return corsResponse
        }

        val headers = session.headers
        val bodyParams = HashMap<String, String>()
        // Only POST and PUT bodies are parsed, and a parse failure is swallowed, so the request
        // carries on with an empty bodyParams map.
        if (method === Method.POST || method === Method.PUT) {
            try {
                session.parseBody(bodyParams)
            } catch (e: Exception) {}
        }
        
        // Falls back to query or form parameters when no raw body was stored under "postData"; for
        // example, parms a=1 and b=2 become "a=1&b=2". Values are joined as stored, without
        // re-encoding.
        var postData = bodyParams["postData"] ?: ""
        if (postData.isEmpty() && session.parms.isNotEmpty()) {
            postData = session.parms.entries.joinToString("&") { "${it.key}=${it.value}" }
        }

        // Presentation API
        presentationServer?.handleRequest(uri, method.name, headers, postData, localIpAddress, port)?.let { (status, pair) ->
            val response = newFixedLengthResponse(Response.Status.lookup(status) ?: Response.Status.OK, pair.first, pair.second)
            // Status.lookup returns null for a code NanoHTTPD doesn't know, so a delegate status
            // such as 999 is sent as 200 OK.
            response.addHeader("Access-Control-Allow-Origin", "*")
            response.addHeader("Access-Control-Allow-Headers", "Content-Type, Authorization")
            response.addHeader("Access-Control-Allow-Methods", "GET, POST, OPTIONS")
            return response
        }

        // Click-to-Share
        clickShareServer?.handleRequest(uri, method.name, headers, postData, localIpAddress, port)?.let { (status, pair) ->
            val response = newFixedLengthResponse(Response.Status.lookup(status) ?: Response.Status.OK, pair.first, pair.second)
            // This delegate is reached only when the presentation server returned null, so
            // overlapping paths always go to the presentation server first.
            response.addHeader("Access-Control-Allow-Origin", "*")
            response.addHeader("Access-Control-Allow-Headers", "Content-Type, Authorization")
            response.addHeader("Access-Control-Allow-Methods", "GET, POST, OPTIONS")
            return response
        }

        // UPnP / DLNA
        if (uri.startsWith("/upnp/")) {
            // UPnP is consulted only for /upnp/ paths, which match the SCPD, control and event
            // URLs advertised in handleDeviceDesc. If it returns null or is absent, the request
            // falls through to the table below and gets the plain "Not Found" 404.
            upnpRenderer?.handleRequest(uri, method.name, headers, postData, localIpAddress, port)?.let { (status, pair) ->
                val response = newFixedLengthResponse(Response.Status.lookup(status) ?: Response.Status.OK, pair.first, pair.second)
                response.addHeader("Access-Control-Allow-Origin", "*")
                response.addHeader("EXT", "")
                return response
            }
        }

        // Branch order matters because several tests are prefix matches: the specific /apps/
        // entries must come before the generic /apps/ branch, or they would all be answered with
        // "Application Not Found".
        val response = when {
            uri == "/setup/eureka_info" -> handleEurekaInfo(localIpAddress)
            uri == "/ssdp/device-desc.xml" -> handleDeviceDesc(localIpAddress)
            // A prefix match, so subpaths such as /apps/YouTube/run (the Location given after a
            // launch) reach the same handler, and a DELETE there stops the app.
            uri.startsWith("/apps/YouTube") -> handleYouTubeApp(session, localIpAddress, postData)
            uri.startsWith("/apps/Netflix") -> handleNetflixApp(session, localIpAddress, postData)
            // The HTTP method is ignored here, so a POST to this path gets the same status XML as
            // a GET.
            uri.startsWith("/apps/CC1AD845") -> handleDefaultMediaReceiver(localIpAddress)
            uri == "/setup/icon.png" -> handleIcon()
            uri.startsWith("/apps/") -> newFixedLengthResponse(Response.Status.NOT_FOUND, "text/plain", "Application Not Found").apply {
                addHeader("Access-Control-Allow-Origin", "*")
            }
            else -> newFixedLengthResponse(Response.Status.NOT_FOUND, "text/plain", "Not Found").apply {
                addHeader("Access-Control-Allow-Origin", "*")
            }
        }
        return response
    }

    /**
     * Builds one JSON object from mostly constant fields plus the current IP and the name and id
     * from prefs. It is read again on every call, so a renamed device shows up in the next
     * response.
     */
    private fun handleEurekaInfo(localIp: String): Response {
        val deviceName = prefs.deviceName
        val deviceId = prefs.deviceId
        val json = JSONObject()

        // Vaste, bekende firmware-waarden
        json.put("bssid", "00:00:00:00:00:00")
        json.put("build_version", "1.56.276477")
        json.put("cast_build_revision", "1.56.276477")
        json.put("closed_caption", JSONObject())
        json.put("connected", true)
        json.put("ethernet_connected", false)
        json.put("has_update", false)
        json.put("hotspot_bssid", "00:00:00:00:00:00")
        json.put("ip_address", localIp)
        json.put("locale", "nl-NL")
        
        val location = JSONObject()
        location.put("country_code", "NL")
        location.put("latitude", 52.37)
        location.put("longitude", 4.89)
        json.put("location", location)
        
        json.put("mac_address", "F7:24:9B:FD:4F:9B")
        json.put("name", deviceName)
        json.put("noise_level", -90)
        
        val optIn = JSONObject()
        optIn.put("crash", false)
        optIn.put("stats", false)
        json.put("opt_in", optIn)
        
        json.put("public_key", "")
        json.put("release_track", "stable-channel")
        json.put("setup_state", 60)
        // The same "uuid:" + deviceId form is used for UDN in handleDeviceDesc, so both endpoints
        // report one identity; a deviceId of abc gives uuid:abc in both.
        json.put("ssdp_udn", "uuid:$deviceId")
        json.put("ssid", "WiFi")
        json.put("time_format", 24)
        json.put("timezone", "Europe/Amsterdam")
        json.put("tos_accepted", true)
        json.put("uma_client_id", deviceId)
        json.put("uptime", 3600.0)
        json.put("version", 8)
        json.put("wpa_configured", true)
        json.put("wpa_id", 0)
        json.put("wpa_state", 10)

        val response = newFixedLengthResponse(Response.Status.OK, "application/json", json.toString())
        response.addHeader("Application-URL", "http://$localIp:$port/apps/")
        response.addHeader("Access-Control-Allow-Origin", "*")
        return response
    }

    /**
     * Returns the UPnP device description with the current friendly name and UDN. It lists a DIAL
     * service whose URLs point to /ssdp/notfound, which falls to the 404 branch in serve(), plus
     * three services under /upnp/ that serve() routes to upnpRenderer.
     */
    private fun handleDeviceDesc(localIp: String): Response {
        val deviceName = prefs.deviceName
        val deviceId = prefs.deviceId
        // The first line of the literal starts at column zero, so trimIndent finds a minimum
        // indent of 0 and keeps the nested indentation as written.
        val xml = """<?xml version="1.0"?>
<root xmlns="urn:schemas-upnp-org:device-1-0">
  <specVersion>
    <major>1</major>
    <minor>0</minor>
  </specVersion>
  <device>
    <deviceType>urn:dial-multiscreen-org:device:dial:1</deviceType>
    <friendlyName>$deviceName</friendlyName>
    <manufacturer>Google Inc.</manufacturer>
    <modelName>Eureka Dongle</modelName>
    <modelDescription>Eureka Dongle - Chromecast</modelDescription>
    <UDN>uuid:$deviceId</UDN>
    <serviceList>
      <service>
        <serviceType>urn:dial-multiscreen-org:service:dial:1</serviceType>
        <serviceId>urn:dial-multiscreen-org:serviceId:dial</serviceId>
        <controlURL>/ssdp/notfound</controlURL>
        <eventSubURL>/ssdp/notfound</eventSubURL>
        <SCPDURL>/ssdp/notfound</SCPDURL>
      </service>
      <service>
        <serviceType>urn:schemas-upnp-org:service:AVTransport:1</serviceType>
        <serviceId>urn:upnp-org:serviceId:AVTransport</serviceId>
        <SCPDURL>/upnp/AVTransport.xml</SCPDURL>
        <controlURL>/upnp/control/AVTransport</controlURL>
        <eventSubURL>/upnp/event/AVTransport</eventSubURL>
      </service>
      <service>
        <serviceType>urn:schemas-upnp-org:service:RenderingControl:1</serviceType>
        <serviceId>urn:upnp-org:serviceId:RenderingControl</serviceId>
        <SCPDURL>/upnp/RenderingControl.xml</SCPDURL>
        <controlURL>/upnp/control/RenderingControl</controlURL>
        <eventSubURL>/upnp/event/RenderingControl</eventSubURL>
      </service>
      <service>
        <serviceType>urn:schemas-upnp-org:service:ConnectionManager:1</serviceType>
        <serviceId>urn:upnp-org:serviceId:ConnectionManager</serviceId>
        <SCPDURL>/upnp/ConnectionManager.xml</SCPDURL>
        <controlURL>/upnp/control/ConnectionManager</controlURL>
        <eventSubURL>/upnp/event/ConnectionManager</eventSubURL>
      </service>
    </serviceList>
  </device>
</root>""".trimIndent()
        // Application-URL is repeated here as well as on the eureka_info reply, so a client
        // reading either endpoint learns the /apps/ base.
        val response = newFixedLengthResponse(Response.Status.OK, "text/xml; charset=utf-8", xml)
        response.addHeader("Application-URL", "http://$localIp:$port/apps/")
        response.addHeader("Access-Control-Allow-Origin", "*")
        return response
    }

    /**
     * Handles one app path as a small state machine: DELETE stops it, POST launches it, and any
     * other method reports the state.
     */
    private fun handleYouTubeApp(session: IHTTPSession, localIp: String, postData: String): Response {
        // --- DELETE codepad ---
        if (session.method === Method.DELETE) {
            // The stop path does not call back into the app; it only clears the flag, so the next
            // GET reports "stopped".
            isYouTubeRunning = false
            sessionManager.log("⏹️ DIAL YouTube Stop verzoek ontvangen")
            val stopResp = newFixedLengthResponse(Response.Status.OK, "text/plain", "")
            stopResp.addHeader("Application-URL", "http://$localIp:$port/apps/")
            stopResp.addHeader("Access-Control-Allow-Origin", "*")
            return stopResp
        }

        if (session.method === Method.POST) {
            // Marked running before the callback runs, so a missing callback still reports "running".
            // serve() has already read the body into postData.
            isYouTubeRunning = true
            sessionManager.log("📺 DIAL YouTube Launch verzoek: $postData")
            onYouTubeLaunchRequested?.invoke(postData)

            // 201 with a Location pointing to the run subpath; that subpath routes back to this
            // handler by prefix, so a later DELETE to it stops the app.
            val resp = newFixedLengthResponse(Response.Status.CREATED, "text/plain", "")
            resp.addHeader("Location", "http://$localIp:$port/apps/YouTube/run")
            resp.addHeader("Application-URL", "http://$localIp:$port/apps/")
            resp.addHeader("Access-Control-Allow-Origin", "*")
            return resp
        }
        // Any method other than DELETE and POST, including PUT, ends up here and gets the status
        // document.
        val state = if (isYouTubeRunning) "running" else "stopped"
        // The run link is present only while the app is running, so a GET after DELETE returns the
        // service element without it.
        val linkRel = if (isYouTubeRunning) "<link rel=\"run\" href=\"run\"/>" else ""
        val xml =
            """<?xml version="1.0" encoding="UTF-8"?>
<service xmlns="urn:dial-multiscreen-org:schemas:dial" dialVer="1.7">
  <name>YouTube</name>
  <options allowStop="true"/>
  <state>$state</state>
  $linkRel
  <additionalDataUrl>http://$localIp:$port/apps/YouTube/dial_data</additionalDataUrl>
</service>""".trimIndent()
        val response = newFixedLengthResponse(Response.Status.OK, "text/xml; charset=utf-8", xml)
        response.addHeader("Application-URL", "http://$localIp:$port/apps/")
        response.addHeader("Access-Control-Allow-Origin", "*")
        return response
    }

    /**
     * Mirrors handleYouTubeApp but uses its own flag and callback, so stopping one app leaves the
     * other's state unchanged.
     */
    private fun handleNetflixApp(session: IHTTPSession, localIp: String, postData: String): Response {
        // --- DELETE codepad ---
        if (session.method === Method.DELETE) {
            isNetflixRunning = false
            sessionManager.log("⏹️ DIAL Netflix Stop verzoek")
            val stopResp = newFixedLengthResponse(Response.Status.OK, "text/plain", "")
            stopResp.addHeader("Application-URL", "http://$localIp:$port/apps/")
            stopResp.addHeader("Access-Control-Allow-Origin", "*")
            return stopResp
        }

        if (session.method === Method.POST) {
            isNetflixRunning = true
            sessionManager.log("🎬 DIAL Netflix Launch verzoek: $postData")
            // The payload is whatever serve() assembled, either the raw body or joined parameters,
            // and is passed to the callback without further parsing.
            onNetflixLaunchRequested?.invoke(postData)

            val resp = newFixedLengthResponse(Response.Status.CREATED, "text/plain", "")
            resp.addHeader("Location", "http://$localIp:$port/apps/Netflix/run")
            resp.addHeader("Application-URL", "http://$localIp:$port/apps/")
            resp.addHeader("Access-Control-Allow-Origin", "*")
            return resp
        }
        val state = if (isNetflixRunning) "running" else "stopped"
        val linkRel = if (isNetflixRunning) "<link rel=\"run\" href=\"run\"/>" else ""
        val xml =
            """<?xml version="1.0" encoding="UTF-8"?>
<service xmlns="urn:dial-multiscreen-org:schemas:dial" dialVer="1.7">
  <name>Netflix</name>
  <options allowStop="true"/>
  <state>$state</state>
  $linkRel
  <additionalDataUrl>http://$localIp:$port/apps/Netflix/dial_data</additionalDataUrl>
</service>""".trimIndent()
        val response = newFixedLengthResponse(Response.Status.OK, "text/xml; charset=utf-8", xml)
        response.addHeader("Application-URL", "http://$localIp:$port/apps/")
        response.addHeader("Access-Control-Allow-Origin", "*")
        return response
    }

    /**
     * Keeps no state: it always reports "stopped" and omits the run link, whatever was posted
     * before.
     */
    private fun handleDefaultMediaReceiver(localIp: String): Response {
        val xml =
            """<?xml version="1.0" encoding="UTF-8"?>
<service xmlns="urn:dial-multiscreen-org:schemas:dial" dialVer="1.7">
  <name>CC1AD845</name>
  <options allowStop="true"/>
  <state>stopped</state>
  <additionalDataUrl>http://$localIp:$port/apps/CC1AD845/dial_data</additionalDataUrl>
</service>""".trimIndent()
        val response = newFixedLengthResponse(Response.Status.OK, "text/xml; charset=utf-8", xml)
        response.addHeader("Application-URL", "http://$localIp:$port/apps/")
        response.addHeader("Access-Control-Allow-Origin", "*")
        return response
    }

    /**
     * Passes the array's exact length, so the response gets a fixed Content-Length instead of
     * chunked transfer.
     */
    private fun handleIcon(): Response {
        val response = newFixedLengthResponse(Response.Status.OK, "image/png", ByteArrayInputStream(ICON_BYTES), ICON_BYTES.size.toLong())
        response.addHeader("Access-Control-Allow-Origin", "*")
        return response
    }

    companion object {
        /**
         * Held in the companion, so one array is shared by all server instances and wrapped in a
         * new stream for each request.
         */
        private val ICON_BYTES = byteArrayOf(
            0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte(),
            0x0D, 0x0A, 0x1A.toByte(), 0x0A,
            0x00, 0x00, 0x00, 0x0D,
            'I'.code.toByte(), 'H'.code.toByte(), 'D'.code.toByte(), 'R'.code.toByte(),
            0x00, 0x00, 0x00, 0x01,
            0x00, 0x00, 0x00, 0x01,
            0x08, 0x06, 0x00, 0x00, 0x00,
            0x1F, 0x15, 0xC4.toByte(), 0x89.toByte(),
            0x00, 0x00, 0x00, 0x0A,
            'I'.code.toByte(), 'D'.code.toByte(), 'A'.code.toByte(), 'T'.code.toByte(),
            0x78, 0x9C.toByte(), 0x63, 0x00, 0x01, 0x00, 0x00, 0x05, 0x00, 0x01, 0x0D, 0x0A,
            0x2D, 0xB4.toByte(),
            0x00, 0x00, 0x00, 0x00,
            'I'.code.toByte(), 'E'.code.toByte(), 'N'.code.toByte(), 'D'.code.toByte(),
            0xAE.toByte(), 'B'.code.toByte(), 0x60, 0x82.toByte()
        )
    }
}
