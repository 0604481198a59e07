/*
 * Serves HTTP paths under /upnp/ so the device can be found and driven as a UPnP MediaRenderer.
 * handleRequest routes by path to the device description, a generated service description, a stub
 * event endpoint, or SOAP control. The SERVICES table drives all of them: it lists the services in
 * the device description, supplies each SCPD's actions and arguments, and decides which actions
 * control() accepts. perform() then maps each accepted action onto the player manager's calls and
 * state. Replies are built as strings; escape, unescape and arg are the only XML handling.
 */
package com.telvovia.castreceiver.core.upnp

import com.telvovia.castreceiver.core.cast.CastSessionManager
import com.telvovia.castreceiver.data.ReceiverPreferences
import com.telvovia.castreceiver.player.CastMediaItem
import com.telvovia.castreceiver.player.CastPlayerManager
import com.telvovia.castreceiver.player.PlaybackState
import java.util.Locale

/**
 * DLNA / UPnP AV MediaRenderer served under /upnp/ by EurekaHttpServer: the device description that SSDP's
 * LOCATION points at, the SCPDs of AVTransport, RenderingControl and ConnectionManager, and their SOAP actions
 * acting on [CastPlayerManager].
 */
class UpnpRendererServer(
    private val sessionManager: CastSessionManager,
    private val playerManager: CastPlayerManager,
    private val prefs: ReceiverPreferences
) {
    /** Answers (status, (mime type, body)), or null for paths it does not serve. */
    fun handleRequest(
        uri: String, method: String, headers: Map<String, String>, body: String, localIp: String, port: Int
    ): Pair<Int, Pair<String, String>>? = when {
        // Checked before the next branch, which would otherwise catch this path as a service name
        // ending in .xml.
        uri == "/upnp/description.xml" -> 200 to (XML to deviceDescription())
        uri.endsWith(".xml") -> SERVICES[uri.removePrefix("/upnp/").removeSuffix(".xml")]?.let { 200 to (XML to scpd(it)) }
        // Any request here, whatever its method, gets an empty 200 text reply.
        uri.startsWith("/upnp/event/") -> 200 to ("text/plain" to "")
        // A non-POST request to a control path falls through to else and gets null.
        uri.startsWith("/upnp/control/") && method == "POST" -> control(uri.removePrefix("/upnp/control/"), headers, body)
        else -> null
    }

    /**
     * Emits one service entry per SERVICES key, in the map's insertion order. The SCPD, control
     * and event URLs match the paths handleRequest serves.
     */
    private fun deviceDescription(): String {
        val services = SERVICES.keys.joinToString("") { name ->
            "<service><serviceType>urn:schemas-upnp-org:service:$name:1</serviceType>" +
                "<serviceId>urn:upnp-org:serviceId:$name</serviceId><SCPDURL>/upnp/$name.xml</SCPDURL>" +
                "<controlURL>/upnp/control/$name</controlURL><eventSubURL>/upnp/event/$name</eventSubURL></service>"
        }
        // The friendly name is escaped because the user can change it. The UDN comes from the
        // stored device id, so it stays the same across restarts.
        return """<?xml version="1.0" encoding="utf-8"?>
<root xmlns="urn:schemas-upnp-org:device-1-0"><specVersion><major>1</major><minor>0</minor></specVersion>
<device><deviceType>urn:schemas-upnp-org:device:MediaRenderer:1</deviceType>
<friendlyName>${escape(prefs.deviceName)}</friendlyName><manufacturer>Telvovia</manufacturer>
<modelName>Cast Receiver</modelName><UDN>uuid:${prefs.deviceId}</UDN>
<serviceList>$services</serviceList></device></root>"""
    }

    /**
     * Every argument entry must contain a ':'. The part before it becomes the direction and the
     * part after it the name; for example, "out:CurrentVolume" gives the name CurrentVolume with
     * direction out. The state table is left empty.
     */
    private fun scpd(actions: Map<String, List<String>>): String {
        val actionList = actions.entries.joinToString("") { (action, args) ->
            "<action><name>$action</name><argumentList>" + args.joinToString("") { arg ->
                val (dir, name) = arg.split(':')
                "<argument><name>$name</name><direction>$dir</direction></argument>"
            } + "</argumentList></action>"
        }
        return """<?xml version="1.0" encoding="utf-8"?>
<scpd xmlns="urn:schemas-upnp-org:service-1-0"><specVersion><major>1</major><minor>0</minor></specVersion>
<actionList>$actionList</actionList><serviceStateTable/></scpd>"""
    }

    /**
     * The action is the part of SOAPACTION after '#'. Without that header, it is the local name of
     * the first body element that declares a UPnP service namespace; for example, <u:Play
     * xmlns:u="urn:schemas-upnp-org:service:AVTransport:1"> gives Play. When neither yields a
     * name, the action is empty and is refused below.
     */
    private fun control(service: String, headers: Map<String, String>, body: String): Pair<Int, Pair<String, String>> {
        // NanoHTTPD lower-cases header names: SOAPACTION: "urn:...:AVTransport:1#Play"
        val action = headers["soapaction"]?.trim('"', ' ')?.substringAfter('#')
            ?: Regex("<(?:\\w+:)?(\\w+)[^>]*xmlns(?::\\w+)?=\"urn:schemas-upnp-org:service").find(body)?.groupValues?.get(1)
            ?: ""
        // The action must belong to the service named in the path, so Play posted to
        // /upnp/control/RenderingControl is refused. An unknown service gives null and is refused
        // as well. A refusal is a SOAP fault carrying UPnP error 401, sent with HTTP 500.
        if (SERVICES[service]?.containsKey(action) != true) {
            return 500 to (XML to envelope("<s:Fault><faultcode>s:Client</faultcode><faultstring>UPnPError</faultstring>" +
                "<detail><UPnPError xmlns=\"urn:schemas-upnp-org:control-1-0\"><errorCode>401</errorCode>" +
                "<errorDescription>Invalid Action</errorDescription></UPnPError></detail></s:Fault>"))
        }
        sessionManager.log("📺 DLNA $service#$action")
        val out = perform(action, body)
        // Each output value is escaped and wrapped in an element named by its key, in the map's
        // insertion order; for example, GetMute gives <CurrentMute>0</CurrentMute>.
        val args = out.entries.joinToString("") { "<${it.key}>${escape(it.value)}</${it.key}>" }
        // The reply element is the action name plus Response, in the namespace of the service
        // taken from the path.
        return 200 to (XML to envelope("<u:${action}Response xmlns:u=\"urn:schemas-upnp-org:service:$service:1\">$args</u:${action}Response>"))
    }

    private fun perform(action: String, body: String): Map<String, String> {
        // The current media is read once here and used by the position, transport and media info
        // replies. Volume is 0–100 on the wire and a fraction in the player: DesiredVolume 50
        // becomes 0.5f, and 0.5f reads back as 50. A non-numeric volume is ignored. DesiredMute
        // counts as true for "1" or "true" in any letter case.
        val media = playerManager.currentMedia.value
        return when (action) {
            "SetAVTransportURI" -> {
                val uri = arg(body, "CurrentURI")
                // arg() returns the text already unescaped, so metadata sent as escaped DIDL-Lite
                // arrives here as markup.
                val meta = arg(body, "CurrentURIMetaData")
                // The title is unescaped once more when it is passed on below. Without a dc:title,
                // the title falls back to the URI's last path segment.
                val title = Regex("<dc:title>(.*?)</dc:title>", RegexOption.DOT_MATCHES_ALL).find(meta)?.groupValues?.get(1)
                // Takes the third field of the first protocolInfo attribute; for example,
                // protocolInfo="http-get:*:video/mp4:*" gives video/mp4. When there is none,
                // video/mp4 is assumed.
                val mime = Regex("protocolInfo=\"[^:]*:[^:]*:([^:\"]+)").find(meta)?.groupValues?.get(1)
                // Loading does not start playback; a Play action does.
                playerManager.loadMedia(
                    CastMediaItem(contentId = uri, contentType = mime ?: "video/mp4",
                        title = title?.let(::unescape) ?: uri.substringAfterLast('/'), protocol = "DLNA"),
                    autoplay = false
                )
                emptyMap()
            }
            "Play" -> { playerManager.play(); emptyMap() }
            "Pause" -> { playerManager.pause(); emptyMap() }
            "Stop" -> { playerManager.stop(); emptyMap() }
            "Seek" -> { parseTime(arg(body, "Target"))?.let { playerManager.seekTo(it) }; emptyMap() }
            "GetPositionInfo" -> mapOf(
                "Track" to if (media != null) "1" else "0",
                "TrackDuration" to formatTime(playerManager.durationMs.value),
                "TrackMetaData" to "", "TrackURI" to (media?.contentId ?: ""),
                "RelTime" to formatTime(playerManager.currentPositionMs.value),
                "AbsTime" to formatTime(playerManager.currentPositionMs.value),
                "RelCount" to "2147483647", "AbsCount" to "2147483647",
            )
            "GetTransportInfo" -> mapOf(
                "CurrentTransportState" to when (playerManager.playbackState.value) {
                    // BUFFERING is reported as TRANSITIONING, and PAUSED as PAUSED_PLAYBACK.
                    PlaybackState.PLAYING -> "PLAYING"
                    PlaybackState.PAUSED -> "PAUSED_PLAYBACK"
                    PlaybackState.BUFFERING -> "TRANSITIONING"
                    // An idle player reports STOPPED while media is still loaded, and
                    // NO_MEDIA_PRESENT otherwise.
                    PlaybackState.IDLE -> if (media != null) "STOPPED" else "NO_MEDIA_PRESENT"
                },
                "CurrentTransportStatus" to "OK", "CurrentSpeed" to "1",
            )
            "GetMediaInfo" -> mapOf(
                "NrTracks" to if (media != null) "1" else "0",
                "MediaDuration" to formatTime(playerManager.durationMs.value),
                "CurrentURI" to (media?.contentId ?: ""), "CurrentURIMetaData" to "",
                "NextURI" to "", "NextURIMetaData" to "", "PlayMedium" to "NETWORK",
                "RecordMedium" to "NOT_IMPLEMENTED", "WriteStatus" to "NOT_IMPLEMENTED",
            )
            "SetVolume" -> { arg(body, "DesiredVolume").toIntOrNull()?.let { playerManager.setVolume(it / 100f) }; emptyMap() }
            "GetVolume" -> mapOf("CurrentVolume" to (playerManager.volume.value * 100).toInt().toString())
            "SetMute" -> { playerManager.setMuted(arg(body, "DesiredMute").let { it == "1" || it.equals("true", true) }); emptyMap() }
            "GetMute" -> mapOf("CurrentMute" to if (playerManager.isMuted.value) "1" else "0")
            "GetProtocolInfo" -> mapOf(
                "Source" to "",
                "Sink" to SINK_TYPES.joinToString(",") { "http-get:*:$it:*" },
            )
            "GetCurrentConnectionIDs" -> mapOf("ConnectionIDs" to "0")
            "GetCurrentConnectionInfo" -> mapOf(
                "RcsID" to "0", "AVTransportID" to "0", "ProtocolInfo" to "", "PeerConnectionManager" to "",
                "PeerConnectionID" to "-1", "Direction" to "Input", "Status" to "OK",
            )
            else -> emptyMap()
        }
    }

    companion object {
        private const val XML = "text/xml; charset=\"utf-8\""
        /**
         * Each type becomes one http-get:*:<type>:* entry in GetProtocolInfo's comma-joined Sink
         * list.
         */
        private val SINK_TYPES = listOf("video/mp4", "video/mpeg", "video/x-matroska", "video/webm", "audio/mpeg", "audio/mp4",
            "audio/aac", "audio/flac", "image/jpeg", "image/png", "application/x-mpegURL")

        /** Each service's actions with their arguments ("in:Name" / "out:Name"). */
        private val SERVICES: Map<String, Map<String, List<String>>> = mapOf(
            "AVTransport" to mapOf(
                "SetAVTransportURI" to listOf("in:InstanceID", "in:CurrentURI", "in:CurrentURIMetaData"),
                "Play" to listOf("in:InstanceID", "in:Speed"),
                "Pause" to listOf("in:InstanceID"),
                "Stop" to listOf("in:InstanceID"),
                "Seek" to listOf("in:InstanceID", "in:Unit", "in:Target"),
                "GetPositionInfo" to listOf("in:InstanceID", "out:Track", "out:TrackDuration", "out:TrackMetaData",
                    "out:TrackURI", "out:RelTime", "out:AbsTime", "out:RelCount", "out:AbsCount"),
                "GetTransportInfo" to listOf("in:InstanceID", "out:CurrentTransportState", "out:CurrentTransportStatus",
                    "out:CurrentSpeed"),
                "GetMediaInfo" to listOf("in:InstanceID", "out:NrTracks", "out:MediaDuration", "out:CurrentURI",
                    "out:CurrentURIMetaData", "out:NextURI", "out:NextURIMetaData", "out:PlayMedium", "out:RecordMedium",
                    "out:WriteStatus"),
            ),
            "RenderingControl" to mapOf(
                "SetVolume" to listOf("in:InstanceID", "in:Channel", "in:DesiredVolume"),
                "GetVolume" to listOf("in:InstanceID", "in:Channel", "out:CurrentVolume"),
                "SetMute" to listOf("in:InstanceID", "in:Channel", "in:DesiredMute"),
                "GetMute" to listOf("in:InstanceID", "in:Channel", "out:CurrentMute"),
            ),
            "ConnectionManager" to mapOf(
                "GetProtocolInfo" to listOf("out:Source", "out:Sink"),
                "GetCurrentConnectionIDs" to listOf("out:ConnectionIDs"),
                "GetCurrentConnectionInfo" to listOf("in:ConnectionID", "out:RcsID", "out:AVTransportID",
                    "out:ProtocolInfo", "out:PeerConnectionManager", "out:PeerConnectionID", "out:Direction", "out:Status"),
            ),
        )

        // SOAP text, shared with the DLNA sender client.
        fun envelope(inner: String) = """<?xml version="1.0" encoding="utf-8"?>
<s:Envelope xmlns:s="http://schemas.xmlsoap.org/soap/envelope/" s:encodingStyle="http://schemas.xmlsoap.org/soap/encoding/"><s:Body>$inner</s:Body></s:Envelope>"""

        /**
         * Finds the first element whose local name is [name], with or without a prefix or
         * attributes, and returns its text unescaped and trimmed. When there is no such element,
         * it returns an empty string. [name] goes into the pattern unquoted, so it must be a plain
         * element name. The lazy match ends at the first closing tag with that name.
         */
        fun arg(body: String, name: String): String =
            Regex("<(?:\\w+:)?$name(?:\\s[^>]*)?>(.*?)</(?:\\w+:)?$name>", RegexOption.DOT_MATCHES_ALL)
                .find(body)?.groupValues?.get(1)?.let(::unescape)?.trim() ?: ""

        /**
         * The & is replaced first, so the entities added by the later replacements are not escaped
         * again.
         */
        fun escape(s: String) = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")

        /**
         * The &amp; is replaced last, so "&amp;lt;" becomes "&lt;" and not "<".
         */
        private fun unescape(s: String) = s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
            .replace("&apos;", "'").replace("&amp;", "&")

        fun formatTime(ms: Long): String {
            // Negative input counts as zero and milliseconds are dropped. For example, 3,725,400
            // ms is 3725 s, giving 1:02:05. Hours may take more than one digit.
            val s = ms.coerceAtLeast(0) / 1000
            return String.format(Locale.US, "%d:%02d:%02d", s / 3600, s / 60 % 60, s % 60)
        }

        /** "H:MM:SS" or "H:MM:SS.fff" to ms. */
        fun parseTime(t: String): Long? {
            // Anything other than exactly three fields gives null. Seconds may carry a fraction,
            // truncated to whole milliseconds; for example, "0:01:30.5" gives 90,500 ms.
            val parts = t.split(':')
            if (parts.size != 3) return null
            val h = parts[0].toLongOrNull() ?: return null
            val m = parts[1].toLongOrNull() ?: return null
            val sec = parts[2].toDoubleOrNull() ?: return null
            return (h * 3600 + m * 60) * 1000 + (sec * 1000).toLong()
        }
    }
}
