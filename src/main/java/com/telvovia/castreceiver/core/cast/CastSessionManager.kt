/*
 * Runs the receiver side of the Cast v2 channel. handleIncomingMessage parses each JSON payload,
 * dispatches on namespace and type, and replies to the sending client with receiver or media
 * status. launch and load set the volatile session fields (appId, sessionId, transportId,
 * mediaSessionId), which the status builders read. setBroadcastSender hooks player status changes
 * so that a MEDIA_STATUS goes to destination "*" while an app is launched. A webrtc OFFER starts a
 * CastStreamingReceiver, and MirrorSession registers it only after it has produced an answer.
 */
package com.telvovia.castreceiver.core.cast

import android.util.Log

import com.telvovia.castreceiver.CastReceiverApp
import com.telvovia.castreceiver.core.cast.streaming.CastStreamingReceiver
import com.telvovia.castreceiver.core.cast.streaming.MirrorSession
import com.telvovia.castreceiver.player.CastMediaItem
import com.telvovia.castreceiver.player.PlaybackState

import java.util.UUID

import org.json.JSONArray
import org.json.JSONObject

/**
 * The receivers' shared session: its log, written from any thread, and the Cast v2 channel that
 * CastChannelServer hands each message to (connection, heartbeat, receiver, media and webrtc).
 */
class CastSessionManager {

    /** Called with every item a LOAD starts, before the player loads it. */
    var onMediaLoaded: ((CastMediaItem) -> Unit)? = null

    private var broadcastSender: ((CastMessage) -> Unit)? = null
    /**
     * The player is read from the application singleton each time it is used, not cached.
     */
    private val player get() = CastReceiverApp.instance.playerManager

    /** The launched receiver app; null while the idle screen shows. */
    @Volatile private var appId: String? = null
    /**
     * Each launch regenerates both values, and transportId is "web-" followed by the first eight
     * characters of sessionId.
     */
    @Volatile private var sessionId = ""
    @Volatile private var transportId = ""
    /**
     * Each LOAD increments it, and every media status reports it.
     */
    @Volatile private var mediaSessionId = 0

    fun log(msg: String) {
        Log.i(TAG, msg)
    }

    /**
     * This replaces any earlier player listener. Pushed statuses use transportId as the source,
     * "*" as the destination and requestId 0, and none are sent while appId is null.
     */
    fun setBroadcastSender(sender: (CastMessage) -> Unit) {
        broadcastSender = sender
        player.onStatusChangedListener = {
            if (appId != null) sender(CastMessage(transportId, "*", NS_MEDIA, mediaStatus(0).toString()))
        }
    }

    fun unregisterClient(client: CastClientRecipient) {
        log("👋 Sender weg: ${client.connectionId}")
    }

    fun handleIncomingMessage(msg: CastMessage, client: CastClientRecipient) {
        // A missing, binary or non-JSON payload is dropped without any reply.
        val payload = msg.payloadUtf8?.let { runCatching { JSONObject(it) }.getOrNull() } ?: return
        val type = payload.optString("type")
        // A missing requestId reads as 0 and is echoed back as 0.
        val requestId = payload.optInt("requestId")
        // Source and destination are swapped so the reply returns to the sender's endpoint, and
        // the request's requestId is stamped into the body.
        fun reply(namespace: String, body: JSONObject) =
            client.send(CastMessage(msg.destinationId, msg.sourceId, namespace, body.put("requestId", requestId).toString()))

        when (msg.namespace) {
            // Connection events are only logged; no state is kept per virtual connection.
            NS_CONNECTION -> when (type) {
                "CONNECT", "CLOSE" -> log("🔗 $type ${msg.sourceId} -> ${msg.destinationId}")
            }
            // PONG carries no requestId.
            NS_HEARTBEAT -> if (type == "PING") client.send(CastMessage(msg.destinationId, msg.sourceId, NS_HEARTBEAT, """{"type":"PONG"}"""))
            NS_RECEIVER -> when (type) {
                "GET_STATUS" -> reply(NS_RECEIVER, receiverStatus())
                "LAUNCH" -> {
                    // A LAUNCH without an appId starts DEFAULT_MEDIA_RECEIVER. Any id is accepted
                    // and replaces the current session and transport ids.
                    launch(payload.optString("appId", DEFAULT_MEDIA_RECEIVER))
                    reply(NS_RECEIVER, receiverStatus())
                }
                "STOP" -> {
                    // Clearing appId empties the applications list in receiverStatus and stops
                    // pushed media status.
                    appId = null
                    player.stop()
                    reply(NS_RECEIVER, receiverStatus())
                }
                "SET_VOLUME" -> {
                    setVolume(payload.optJSONObject("volume"))
                    reply(NS_RECEIVER, receiverStatus())
                }
                "GET_APP_AVAILABILITY" -> {
                    val availability = JSONObject()
                    // A missing or non-array appId gives an empty availability object.
                    val ids = payload.optJSONArray("appId") ?: JSONArray()
                    // Every app is played as a media receiver, so each one is available.
                    for (i in 0 until ids.length()) availability.put(ids.getString(i), "APP_AVAILABLE")
                    reply(NS_RECEIVER, JSONObject().put("responseType", "GET_APP_AVAILABILITY").put("availability", availability))
                }
            }
            NS_MEDIA -> {
                // Unknown media types return before the reply, so they get no MEDIA_STATUS, while
                // GET_STATUS falls through to it.
                when (type) {
                    "LOAD" -> load(payload)
                    "PLAY" -> player.play()
                    "PAUSE" -> player.pause()
                    "SEEK" -> if (payload.has("currentTime")) player.seekTo((payload.optDouble("currentTime") * 1000).toLong())
                    "STOP" -> player.stop()
                    "SET_VOLUME" -> setVolume(payload.optJSONObject("volume"))
                    "GET_STATUS" -> Unit
                    else -> return
                }
                // The status is built after the command has been handed to the player and carries
                // the request's requestId.
                reply(NS_MEDIA, mediaStatus(requestId))
            }
            NS_WEBRTC -> if (type == "OFFER") {
                // lateinit lets the end callback refer to the same receiver object it is passed
                // to.
                lateinit var receiver: CastStreamingReceiver
                receiver = CastStreamingReceiver(::log) { MirrorSession.ended(receiver) }
                // Any exception from start, including a missing offer replaced by an empty object,
                // is logged and turns into a null answer.
                val answer = runCatching { receiver.start(payload.optJSONObject("offer") ?: JSONObject()) }
                    .onFailure { log("🖥️ Mirroring: ${it.message}") }.getOrNull()
                // The answer echoes seqNum instead of requestId.
                val body = JSONObject().put("type", "ANSWER").put("seqNum", payload.optInt("seqNum"))
                if (answer == null) {
                    // When start fails, the answer reports an error and nothing is registered with
                    // MirrorSession.
                    body.put("result", "error").put("error", JSONObject().put("code", 1).put("description", "No supported streams"))
                } else {
                    // The receiver is registered only after start succeeded; its end callback
                    // later passes the same object to MirrorSession.ended.
                    MirrorSession.begin(receiver)
                    body.put("result", "ok").put("answer", answer)
                }
                client.send(CastMessage(msg.destinationId, msg.sourceId, NS_WEBRTC, body.toString()))
            }
        }
    }

    private fun launch(id: String) {
        // A second launch overwrites sessionId and transportId, so the ids in earlier status
        // replies no longer apply.
        appId = id
        sessionId = UUID.randomUUID().toString()
        transportId = "web-${sessionId.take(8)}"
        log("🚀 LAUNCH $id")
    }

    private fun load(payload: JSONObject) {
        val media = payload.optJSONObject("media") ?: return
        // A LOAD without a prior LAUNCH launches the default receiver first, so receiver status
        // and pushed media status start at once.
        if (appId == null) launch(DEFAULT_MEDIA_RECEIVER)
        val metadata = media.optJSONObject("metadata")
        // customData on the media object takes precedence over customData on the request.
        val custom = media.optJSONObject("customData") ?: payload.optJSONObject("customData")
        val item = CastMediaItem(
            contentId = media.optString("contentId"),
            contentType = media.optString("contentType").ifEmpty { "video/mp4" },
            title = metadata?.optString("title")?.ifEmpty { null } ?: "Cast Media",
            subtitle = metadata?.optString("subtitle") ?: "",
            imageUrl = metadata?.optJSONArray("images")?.optJSONObject(0)?.optString("url"),
            durationSec = media.optDouble("duration", 0.0).takeIf { !it.isNaN() } ?: 0.0,
            streamType = media.optString("streamType", "BUFFERED"),
            drmScheme = custom?.optString("drmScheme")?.ifEmpty { null },
            drmLicenseUrl = custom?.optString("licenseUrl")?.ifEmpty { null },
            protocol = "Google Cast",
        )
        // The counter is incremented before the player loads, so the first status for the new item
        // already carries the new id.
        mediaSessionId++
        log("📥 [Cast] LOAD ${item.title} -> ${item.contentId}")
        // The listener sees the item before loadMedia is called.
        onMediaLoaded?.invoke(item)
        // autoplay defaults to true, and currentTime in seconds becomes the start position; for
        // example, 30 becomes 30000 ms.
        player.loadMedia(item, autoplay = payload.optBoolean("autoplay", true),
            startPositionMs = (payload.optDouble("currentTime", 0.0) * 1000).toLong())
    }

    private fun setVolume(volume: JSONObject?) {
        // Only the keys present are applied, so a mute-only request leaves the level unchanged.
        volume ?: return
        if (volume.has("level")) player.setVolume(volume.optDouble("level").toFloat())
        if (volume.has("muted")) player.setMuted(volume.optBoolean("muted"))
    }

    private fun volumeJson() = JSONObject().put("level", player.volume.value.toDouble()).put("muted", player.isMuted.value)

    /**
     * When appId is null the applications array is empty, and volume is included in every case.
     */
    private fun receiverStatus(): JSONObject {
        val apps = JSONArray()
        // Both the media and webrtc namespaces are advertised for the launched app.
        appId?.let {
            apps.put(JSONObject().put("appId", it).put("displayName", "Default Media Receiver")
                .put("sessionId", sessionId).put("transportId", transportId).put("isIdleScreen", false)
                .put("statusText", player.currentMedia.value?.title ?: "Ready To Cast")
                .put("namespaces", JSONArray(listOf(NS_MEDIA, NS_WEBRTC).map { ns -> JSONObject().put("name", ns) })))
        }
        return JSONObject().put("type", "RECEIVER_STATUS")
            .put("status", JSONObject().put("applications", apps).put("volume", volumeJson()))
    }

    private fun mediaStatus(requestId: Int): JSONObject {
        val statuses = JSONArray()
        // The player's own duration is reported when it is above zero; otherwise the duration from
        // the LOAD is used.
        val item = player.currentMedia.value
        // With nothing loaded, the status array is empty.
        if (item != null) {
            val state = player.playbackState.value
            // playbackRate is always 1 and playerState is the PlaybackState name; an IDLE state
            // adds idleReason, which defaults to FINISHED.
            statuses.put(JSONObject().put("mediaSessionId", mediaSessionId).put("playbackRate", 1)
                .put("playerState", state.name).put("currentTime", player.currentPositionMs.value / 1000.0)
                .put("supportedMediaCommands", 15).put("volume", volumeJson())
                .apply { if (state == PlaybackState.IDLE) put("idleReason", player.idleReason.value ?: "FINISHED") }
                .put("media", JSONObject().put("contentId", item.contentId).put("contentType", item.contentType)
                    .put("streamType", item.streamType)
                    .put("duration", player.durationMs.value.takeIf { it > 0 }?.div(1000.0) ?: item.durationSec)
                    .put("metadata", JSONObject().put("metadataType", 0).put("title", item.title))))
        }
        // Pushes from the player listener pass 0 here, while replies pass the request's id.
        return JSONObject().put("type", "MEDIA_STATUS").put("status", statuses).put("requestId", requestId)
    }

    companion object {
        private const val TAG = "CastSession"
        /**
         * This id is used for a LAUNCH without an appId and for a LOAD that arrives before any
         * launch.
         */
        const val DEFAULT_MEDIA_RECEIVER = "CC1AD845"
        const val NS_CONNECTION = "urn:x-cast:com.google.cast.tp.connection"
        const val NS_HEARTBEAT = "urn:x-cast:com.google.cast.tp.heartbeat"
        const val NS_RECEIVER = "urn:x-cast:com.google.cast.receiver"
        const val NS_MEDIA = "urn:x-cast:com.google.cast.media"
        const val NS_WEBRTC = "urn:x-cast:com.google.cast.webrtc"
    }
}
