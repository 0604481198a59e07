/*
 * Plays media on a DLNA renderer. playMedia first reads the device description to find the
 * AVTransport and RenderingControl control URLs. It then sends SetAVTransportURI with DIDL-Lite
 * metadata, followed by Play, and starts a once-a-second poll of position and transport state.
 * Every action goes through soap, which posts an envelope and returns the response body, or null
 * on a non-2xx status. Only readDescription sets the control URLs, so until playMedia has run,
 * transport commands get null from soap and return false.
 */
package com.telvovia.castreceiver.core.sender

import android.util.Log
import com.telvovia.castreceiver.CastReceiverApp
import com.telvovia.castreceiver.R
import com.telvovia.castreceiver.core.upnp.UpnpRendererServer.Companion.arg
import com.telvovia.castreceiver.core.upnp.UpnpRendererServer.Companion.envelope
import com.telvovia.castreceiver.core.upnp.UpnpRendererServer.Companion.escape
import com.telvovia.castreceiver.core.upnp.UpnpRendererServer.Companion.formatTime
import com.telvovia.castreceiver.core.upnp.UpnpRendererServer.Companion.parseTime
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.URL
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

/**
 * UPnP AV controller for a DLNA media renderer: reads the device description at
 * [DiscoveredDevice.locationUrl], then drives its AVTransport and RenderingControl services with
 * SOAP and polls the position and transport state each second.
 */
class DlnaSenderClient(val device: DiscoveredDevice) {

    private val TAG = "DlnaSenderClient"
    /**
     * release cancels this scope, which stops polling.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    /**
     * Both control URLs stay null until readDescription finds them; RenderingControl may remain
     * null.
     */
    private var avTransportUrl: String? = null
    private var renderingControlUrl: String? = null

    private val _isPlaying = MutableStateFlow(false)
    val isPlaying: StateFlow<Boolean> = _isPlaying.asStateFlow()

    private val _positionMs = MutableStateFlow(0L)
    val positionMs: StateFlow<Long> = _positionMs.asStateFlow()

    private val _durationMs = MutableStateFlow(0L)
    val durationMs: StateFlow<Long> = _durationMs.asStateFlow()

    private val _errorMessage = MutableStateFlow<String?>(null)
    val errorMessage: StateFlow<String?> = _errorMessage.asStateFlow()

    /**
     * A failure sets errorMessage and returns false without releasing anything.
     */
    suspend fun playMedia(mediaUrl: String, title: String, contentType: String): Boolean = withContext(Dispatchers.IO) {
        try {
            readDescription()
            // upnp:class follows the content type. Title and URL are escaped here, and then the
            // whole DIDL is escaped again when it is embedded in CurrentURIMetaData.
            val didl = "<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\" " +
                "xmlns:dc=\"http://purl.org/dc/elements/1.1/\" xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\">" +
                "<item id=\"0\" parentID=\"-1\" restricted=\"1\"><dc:title>${escape(title)}</dc:title>" +
                "<upnp:class>object.item.${if (contentType.startsWith("audio")) "audioItem" else "videoItem"}</upnp:class>" +
                "<res protocolInfo=\"http-get:*:$contentType:*\">${escape(mediaUrl)}</res></item></DIDL-Lite>"
            // A null answer means the renderer replied with an HTTP error, while network failures
            // throw into the catch.
            if (avTransport("SetAVTransportURI", "<CurrentURI>${escape(mediaUrl)}</CurrentURI><CurrentURIMetaData>${escape(didl)}</CurrentURIMetaData>") == null) {
                _errorMessage.value = CastReceiverApp.str(R.string.sender_err_dlna_set_uri)
                return@withContext false
            }
            if (avTransport("Play", "<Speed>1</Speed>") == null) {
                _errorMessage.value = CastReceiverApp.str(R.string.sender_err_dlna_play_rejected)
                return@withContext false
            }
            // This is set right away, and polling then corrects it from CurrentTransportState.
            _isPlaying.value = true
            startPolling()
            true
        } catch (e: Exception) {
            Log.e(TAG, "DLNA mislukt naar ${device.name}", e)
            _errorMessage.value = CastReceiverApp.str(R.string.sender_err_dlna, e.message ?: "")
            false
        }
    }

    /**
     * The flows change only when the renderer accepts the action.
     */
    suspend fun resume() = command { avTransport("Play", "<Speed>1</Speed>")?.also { _isPlaying.value = true } }

    suspend fun pause() = command { avTransport("Pause", "")?.also { _isPlaying.value = false } }

    suspend fun seekTo(positionMs: Long) = command {
        // The target uses REL_TIME in formatTime's format, and the position flow is set at once
        // instead of waiting for the next poll.
        avTransport("Seek", "<Unit>REL_TIME</Unit><Target>${formatTime(positionMs)}</Target>")?.also { _positionMs.value = positionMs }
    }

    suspend fun stop() = command { avTransport("Stop", "")?.also { _isPlaying.value = false } }

    suspend fun setVolume(percent: Int) = command {
        // The percentage is clamped, so 130 becomes 100 and -5 becomes 0.
        soap(renderingControlUrl, RENDERING_CONTROL, "SetVolume", "<Channel>Master</Channel><DesiredVolume>${percent.coerceIn(0, 100)}</DesiredVolume>")
    }

    suspend fun setMute(muted: Boolean) = command {
        soap(renderingControlUrl, RENDERING_CONTROL, "SetMute", "<Channel>Master</Channel><DesiredMute>${if (muted) 1 else 0}</DesiredMute>")
    }

    fun release() {
        scope.cancel()
    }

    /**
     * Exceptions such as timeouts become false, the same as a rejected action.
     */
    private suspend fun command(block: () -> String?): Boolean = withContext(Dispatchers.IO) {
        runCatching { block() != null }.getOrDefault(false)
    }

    /** Finds the control URLs of AVTransport and RenderingControl, relative to the description's address. */
    private fun readDescription() {
        // An empty locationUrl triggers an SSDP search at the device address.
        val location = URL(device.locationUrl.ifBlank { searchLocation() })
        val conn = (location.openConnection() as HttpURLConnection).apply { connectTimeout = 5_000; readTimeout = 5_000 }
        val xml = conn.inputStream.bufferedReader().use { it.readText() }
        // A URLBase element replaces the description address as the base; for example,
        // "/AVTransport/control" resolves against it.
        val base = Regex("<URLBase>(.*?)</URLBase>").find(xml)?.groupValues?.get(1)?.trim()?.let { URL(it) } ?: location
        // DOT_MATCHES_ALL lets a service block span several lines, and the lazy match stops at the
        // first closing tag.
        for (service in Regex("<service>(.*?)</service>", RegexOption.DOT_MATCHES_ALL).findAll(xml)) {
            val body = service.groupValues[1]
            // A service block without a controlURL is skipped.
            val control = Regex("<controlURL>(.*?)</controlURL>").find(body)?.groupValues?.get(1)?.trim() ?: continue
            when {
                // Services match by their type string appearing anywhere in the block, and a later
                // matching block overwrites an earlier one.
                body.contains(AV_TRANSPORT) -> avTransportUrl = URL(base, control).toString()
                body.contains(RENDERING_CONTROL) -> renderingControlUrl = URL(base, control).toString()
            }
        }
        // AVTransport is required; RenderingControl is optional.
        if (avTransportUrl == null) throw IllegalStateException("no AVTransport service")
    }

    /** A screen added by hand has no description URL: a unicast SSDP search at its address gives it. */
    private fun searchLocation(): String = DatagramSocket().use { socket ->
        socket.soTimeout = 3_000
        val search = "M-SEARCH * HTTP/1.1\r\nHOST: ${device.ip}:1900\r\nMAN: \"ssdp:discover\"\r\nMX: 1\r\nST: $AV_TRANSPORT\r\n\r\n"
        // The search goes to port 1900 at the device's own address, not to the multicast group.
        socket.send(DatagramPacket(search.toByteArray(), search.length, InetAddress.getByName(device.ip), 1900))
        val buffer = ByteArray(2048)
        // One datagram is awaited for up to 3 s; a timeout throws, and playMedia catches it.
        val answer = DatagramPacket(buffer, buffer.size).also { socket.receive(it) }
        // The first LOCATION header is taken, matched case-insensitively.
        Regex("LOCATION:\\s*(\\S+)", RegexOption.IGNORE_CASE).find(String(buffer, 0, answer.length))?.groupValues?.get(1)
            ?: throw IllegalStateException("no description URL")
    }

    private fun startPolling() = scope.launch {
        while (isActive) {
            // A failed poll is ignored and retried after the delay.
            runCatching {
                avTransport("GetPositionInfo", "")?.let { info ->
                    _positionMs.value = parseTime(arg(info, "RelTime")) ?: 0L
                    parseTime(arg(info, "TrackDuration"))?.takeIf { it > 0 }?.let { _durationMs.value = it }
                }
                // Only PLAYING counts as playing, so any other state reads as stopped.
                avTransport("GetTransportInfo", "")?.let { _isPlaying.value = arg(it, "CurrentTransportState") == "PLAYING" }
            }
            delay(1_000)
        }
    }

    private fun avTransport(action: String, args: String) = soap(avTransportUrl, AV_TRANSPORT, action, args)

    /** The response body of a SOAP action; null when the renderer answers with an error. */
    private fun soap(url: String?, service: String, action: String, args: String): String? {
        url ?: return null
        // InstanceID 0 is always placed before the action arguments.
        val request = envelope("<u:$action xmlns:u=\"$service\"><InstanceID>0</InstanceID>$args</u:$action>")
        val conn = (URL(url).openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            connectTimeout = 5_000
            readTimeout = 5_000
            doOutput = true
            setRequestProperty("Content-Type", "text/xml; charset=\"utf-8\"")
            setRequestProperty("SOAPAction", "\"$service#$action\"")
        }
        conn.outputStream.use { it.write(request.toByteArray()) }
        // The status code is checked before the body is read, and any non-2xx status returns null.
        if (conn.responseCode !in 200..299) {
            Log.w(TAG, "DLNA $action: HTTP ${conn.responseCode}")
            return null
        }
        // The raw body is returned for arg to pick values from.
        return conn.inputStream.bufferedReader().use { it.readText() }
    }

    private companion object {
        const val AV_TRANSPORT = "urn:schemas-upnp-org:service:AVTransport:1"
        const val RENDERING_CONTROL = "urn:schemas-upnp-org:service:RenderingControl:1"
    }
}
