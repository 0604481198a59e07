/*
 * Bridges the Google Play Services Cast TV receiver SDK to the app's own player. start() checks a
 * preference, Play Services availability and the built-in receiver package, in that order. Only
 * when all three pass does it set up the process-wide receiver context, hand it the player's media
 * session token, and register load, command and event callbacks before starting it. SDK callbacks
 * are re-posted to the main looper, where they drive CastPlayerManager; load requests are first
 * turned by handleGmsLoad into a CastMediaItem carrying DRM settings from custom data. Each
 * outcome of start() is published through the isGmsActive and statusText flows, and a false return
 * tells the caller to fall back to standalone mode.
 */
package com.telvovia.castreceiver.core.gms

import android.os.Handler
import android.os.Looper
import android.support.v4.media.session.MediaSessionCompat
import android.util.Log

import com.google.android.gms.cast.MediaLoadRequestData
import com.google.android.gms.cast.MediaMetadata
import com.google.android.gms.cast.RequestData
import com.google.android.gms.cast.tv.CastReceiverContext
import com.google.android.gms.cast.tv.SenderDisconnectedEventInfo
import com.google.android.gms.cast.tv.SenderInfo
import com.google.android.gms.cast.tv.media.MediaCommandCallback
import com.google.android.gms.cast.tv.media.MediaLoadCommandCallback
import com.google.android.gms.cast.tv.media.SeekRequestData
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.telvovia.castreceiver.core.cast.CastSessionManager
import com.telvovia.castreceiver.data.ReceiverPreferences
import com.telvovia.castreceiver.player.CastMediaItem
import com.telvovia.castreceiver.player.CastPlayerManager
import android.content.Context

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Beheert de officiële Google Cast TV Receiver via Google Play Services (GMS).
 * Koppelt commando's (Play, Pause, Stop, Seek, Load) aan de CastPlayerManager.
 * Ondersteunt fallback wanneer GMS of de Chromecast built-in receiver ontbreekt.
 */
class GmsCastManager(
    private val context: Context,
    private val sessionManager: CastSessionManager,
    private val playerManager: CastPlayerManager,
    private val prefs: ReceiverPreferences
) {
    /**
     * Package name that hasBuiltInCastReceiver() looks up to decide whether the device has its own
     * built-in Cast receiver.
     */
    companion object {
        const val MEDIASHELL_PACKAGE = "com.google.android.apps.mediashell"
    }

    private val TAG = "GmsCastManager"
    /**
     * Main-looper handler through which the command, load and stop callbacks run their player
     * work, whatever thread the SDK calls them on.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    // The receiver context is one per process, so stop() takes this manager's callback off it again.
    private var eventCallback: CastReceiverContext.EventCallback? = null

    /**
     * Set true only at the end of a successful start(); a failed start() or a stop() after success
     * sets it back to false, and broadcastMediaStatus() and stop() use it as their guard.
     */
    private val _isGmsActive = MutableStateFlow(false)
    val isGmsActive: StateFlow<Boolean> = _isGmsActive.asStateFlow()

    /**
     * Text for display that starts as a not-initialised message and is replaced on every branch of
     * start().
     */
    private val _statusText = MutableStateFlow("Niet geïnitialiseerd")
    val statusText: StateFlow<String> = _statusText.asStateFlow()

    /**
     * Controleert of Google Play Services beschikbaar is op het apparaat.
     */
    fun isGooglePlayServicesAvailable(): Boolean {
        // Any Throwable is caught, not just Exception, so a missing or broken Play Services client
        // library yields false instead of propagating.
        return try {
            val availability = GoogleApiAvailability.getInstance()
            // Only SUCCESS counts, so any other status, such as an outdated or disabled install,
            // gives false.
            availability.isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS
        } catch (e: Throwable) {
            Log.w(TAG, "Fout bij controleren Google Play Services: ${e.message}")
            false
        }
    }

    /**
     * Controleert of de ingebouwde Chromecast built-in receiver (mediashell) actief is.
     */
    fun hasBuiltInCastReceiver(): Boolean {
        return try {
            // An installed but disabled package returns false through enabled; a package that is
            // not installed makes the lookup throw, and the catch maps that to false.
            val appInfo = context.packageManager.getApplicationInfo(MEDIASHELL_PACKAGE, 0)
            appInfo.enabled
        } catch (_: Exception) {
            false
        }
    }

    /**
     * Initialiseert en start de officiële GMS Cast TV receiver als dit mogelijk en gewenst is.
     * Retourneert true als GMS succesvol is gestart,
     * retourneert false als er fallback naar standalone modus nodig is.
     */
    @Suppress("DEPRECATION")
    fun start(): Boolean {
        // The three checks run in this order, and the first one that fails sets the status and
        // returns false. For example, with the preference on and Play Services present but no
        // built-in receiver, the third branch returns false without touching the SDK.
        if (!prefs.preferOfficialGms) {
            _isGmsActive.value = false
            _statusText.value = "Officiële GMS uitgeschakeld door gebruiker (Standalone actief)"
            sessionManager.log("⚙️ Officiële GMS Cast uitgeschakeld in instellingen -> Standalone actief")
            return false
        }

        if (!isGooglePlayServicesAvailable()) {
            _isGmsActive.value = false
            _statusText.value = "Google Play Services niet beschikbaar (Standalone actief)"
            sessionManager.log("ℹ️ Geen Google Play Services aanwezig -> Standalone Cast fallback actief")
            return false
        }

        if (!hasBuiltInCastReceiver()) {
            _isGmsActive.value = false
            _statusText.value = "Geen ingebouwde Cast-receiver op dit toestel (Standalone actief)"
            sessionManager.log("ℹ️ GMS aanwezig maar geen Chromecast built-in (com.google.android.apps.mediashell) -> Standalone Cast fallback actief")
            return false
        }
        return try {
            sessionManager.log("🚀 Initialiseren van Officiële Google Cast TV Receiver (GMS)...")

            // The shared instance is given the application context rather than this.context, so no
            // shorter-lived context is handed to it; getInstance then returns that same instance.
            CastReceiverContext.initInstance(context.applicationContext)
            val castReceiverContext = CastReceiverContext.getInstance()

            // Koppel MediaSessionCompat token
            val mediaSession = playerManager.mediaSession
            // Without a media session the token step is skipped; if linking fails, that is only
            // logged and the receiver still starts.
            if (mediaSession != null) {
                try {
                    castReceiverContext.mediaManager.setSessionCompatToken(
                        MediaSessionCompat.Token.fromToken(mediaSession.platformToken)
                    )
                    Log.d(TAG, "MediaSessionCompat Token gekoppeld aan GMS MediaManager")
                } catch (e: Throwable) {
                    Log.w(TAG, "Kon MediaSession token niet koppelen: ${e.message}")
                }
            }

            // Koppel Media Load Callback
            castReceiverContext.mediaManager.setMediaLoadCommandCallback(object : MediaLoadCommandCallback() {
                // The SDK gets an already completed task holding the unchanged request right away,
                // while the conversion and player load happen later on the main thread. A null
                // sender id becomes a placeholder used for logging.
                override fun onLoad(senderId: String?, loadRequestData: MediaLoadRequestData): Task<MediaLoadRequestData> {
                    mainHandler.post {
                        handleGmsLoad(senderId ?: "CastSender", loadRequestData)
                    }
                    return Tasks.forResult(loadRequestData)
                }
            })

            // Koppel Media Command Callback (Play, Pause, Stop, Seek)
            castReceiverContext.mediaManager.setMediaCommandCallback(object : MediaCommandCallback() {
                override fun onPlay(senderId: String?, requestData: RequestData): Task<Void> {
                    mainHandler.post { playerManager.play() }
                    return Tasks.forResult(null)
                }

                override fun onPause(senderId: String?, requestData: RequestData): Task<Void> {
                    mainHandler.post { playerManager.pause() }
                    return Tasks.forResult(null)
                }

                override fun onStop(senderId: String?, requestData: RequestData): Task<Void> {
                    mainHandler.post { playerManager.stop() }
                    return Tasks.forResult(null)
                }

                override fun onSeek(senderId: String?, seekRequestData: SeekRequestData): Task<Void> {
                    // If the request carries no position, the player is sent to 0 ms.
                    val positionMs = seekRequestData.currentTime ?: 0L
                    mainHandler.post { playerManager.seekTo(positionMs) }
                    return Tasks.forResult(null)
                }
            })

            // Registreer Event Callback (Verbinden/Verbreken)
            eventCallback = object : CastReceiverContext.EventCallback() {
                override fun onSenderConnected(senderInfo: SenderInfo) {
                    sessionManager.log("🟢 [GMS Cast] Sender verbonden: ${senderInfo.senderId}")
                }

                override fun onSenderDisconnected(eventInfo: SenderDisconnectedEventInfo) {
                    val senderId = eventInfo.senderInfo?.senderId ?: "onbekend"
                    val reason = eventInfo.disconnectReason
                    sessionManager.log("⚪ [GMS Cast] Sender verbroken: $senderId (reden: $reason)")
                }

                // Logs at once but stops the player through the main-looper handler, like the
                // command callbacks.
                override fun onStopApplication() {
                    sessionManager.log("⏹️ [GMS Cast] Sessie beëindigd door sender")
                    mainHandler.post {
                        playerManager.stop()
                    }
                }
            }
            castReceiverContext.registerEventCallback(eventCallback!!)

            // Start de receiver
            castReceiverContext.start()
            // The flows switch to active only after castReceiverContext.start() returns; any
            // throwable from initInstance onward lands in the catch below and leads to a false
            // result.
            _isGmsActive.value = true
            _statusText.value = "Officiële Google Cast (GMS) Actief"
            sessionManager.log("✅ Officiële Google Cast TV Receiver succesvol gestart via GMS")
            true
        } catch (e: Throwable) {
            // A throwable without a message is reported by its simple class name, so the status
            // text is never left blank.
            val errorMsg = e.message ?: e.javaClass.simpleName
            Log.w(TAG, "GMS Cast TV Receiver kon niet worden gestart: ${errorMsg}", e)
            _isGmsActive.value = false
            _statusText.value = "GMS Cast TV niet ondersteund (${errorMsg}) -> Standalone actief"
            sessionManager.log("⚠️ GMS Cast TV niet operationeel (${errorMsg}) -> Standalone Cast fallback actief")
            false
        }
    }

    /**
     * Optional listener that gets each converted item on the main thread, just before the player
     * is asked to load it.
     */
    var onMediaLoaded: ((CastMediaItem) -> Unit)? = null

    /**
     * Verwerkt een media load verzoek van de GMS SDK.
     * Vertaalt de GMS MediaLoadRequestData naar onze interne CastMediaItem.
     */
    private fun handleGmsLoad(senderId: String, loadRequestData: MediaLoadRequestData) {
        // A load request without media info is dropped entirely: no listener call, no player load
        // and no setDataFromLoad.
        val mediaInfo = loadRequestData.mediaInfo ?: return

        // A missing content id becomes an empty string, and a missing content type defaults to
        // video/mp4.
        val mediaUrl = mediaInfo.contentId ?: ""
        val mimeType = mediaInfo.contentType ?: "video/mp4"
        val metadata = mediaInfo.metadata
        // The title falls back to the subtitle key, then to a fixed text. Metadata with only a
        // subtitle therefore yields that subtitle as both title and subtitle.
        val title = metadata?.getString(MediaMetadata.KEY_TITLE) ?: metadata?.getString(MediaMetadata.KEY_SUBTITLE) ?: "Google Cast Stream"
        val subtitle = metadata?.getString(MediaMetadata.KEY_SUBTITLE) ?: metadata?.getString(MediaMetadata.KEY_ARTIST) ?: ""
        // Only the first image becomes the poster; with no metadata or no images it stays null.
        val posterUrl = metadata?.images?.firstOrNull()?.url?.toString()

        val durationMs = mediaInfo.streamDuration
        // Converts milliseconds to fractional seconds, e.g. 90500 ms gives 90.5; zero or negative
        // durations become 0.0.
        val durationSecs = if (durationMs > 0) durationMs / 1000.0 else 0.0

        val startTimeMs = loadRequestData.currentTime
        // When the request does not say, playback starts automatically.
        val autoplay = loadRequestData.autoplay ?: true

        // DRM protectie-logica uit custom data extraheren
        val customData = loadRequestData.customData ?: mediaInfo.customData
        // Both when blocks prefer the first key, so custom data holding both licenseUrl and
        // drmLicenseUrl uses licenseUrl.
        val drmLicenseUrl = when {
            customData?.has("licenseUrl") == true -> customData.optString("licenseUrl")
            customData?.has("drmLicenseUrl") == true -> customData.optString("drmLicenseUrl")
            else -> null
        }
        val drmScheme = when {
            customData?.has("drmScheme") == true -> customData.optString("drmScheme")
            customData?.has("keySystem") == true -> customData.optString("keySystem")
            else -> null
        }
        // Entries of a drmHeaders object are read with optString, so non-string values turn into
        // text and empty ones are skipped. If nothing is kept, null is passed on instead of an
        // empty map.
        val drmHeaders = mutableMapOf<String, String>()
        if (customData != null) {
            val headersJson = customData.optJSONObject("drmHeaders")
            if (headersJson != null) {
                val keys = headersJson.keys()
                while (keys.hasNext()) {
                    val key = keys.next()
                    val value = headersJson.optString(key, "")
                    if (value.isNotEmpty()) {
                        drmHeaders[key] = value
                    }
                }
            }
        }

        val castItem = CastMediaItem(
            contentId = mediaUrl,
            contentType = mimeType,
            title = title,
            subtitle = subtitle,
            imageUrl = posterUrl,
            durationSec = durationSecs,
            drmScheme = drmScheme,
            drmLicenseUrl = drmLicenseUrl,
            drmHeaders = if (drmHeaders.isEmpty()) null else drmHeaders,
            protocol = "Google Cast (GMS)"
        )

        sessionManager.log("📥 [GMS Cast] Media ontvangen van $senderId: $title ($mimeType)")
        onMediaLoaded?.invoke(castItem)
        // The start position is passed through in milliseconds exactly as the request gives it.
        playerManager.loadMedia(castItem, autoplay = autoplay, startPositionMs = startTimeMs)

        // Verstuur status terug naar de sender(s)
        try {
            // Hands the load request to the SDK's media manager; a failure here is only logged and
            // does not undo the load already given to the player.
            CastReceiverContext.getInstance().mediaManager.setDataFromLoad(loadRequestData)
        } catch (e: Throwable) {
            Log.w(TAG, "Kon setDataFromLoad niet aanroepen: ${e.message}")
        }
    }

    /**
     * Verstuurt de huidige mediaspeler status
     * naar alle verbonden Google Cast senders.
     */
    fun broadcastMediaStatus() {
        // Does nothing unless a start() succeeded, and any error from the SDK is swallowed, so
        // this never throws to its caller.
        if (!_isGmsActive.value) return
        try {
            CastReceiverContext.getInstance().mediaManager.broadcastMediaStatus()
        } catch (_: Throwable) {
            // Genegeerd
        }
    }

    /**
     * Stopt de GMS Cast receiver netjes.
     */
    fun stop() {
        // Acts only after a successful start(); otherwise neither the SDK nor the flows are
        // touched. If stopping the context throws, the unregister call in the same try does not
        // run, but the flows are still reset and the stop is logged.
        if (_isGmsActive.value) {
            try {
                CastReceiverContext.getInstance().stop()
                eventCallback?.let { CastReceiverContext.getInstance().unregisterEventCallback(it) }
            } catch (e: Throwable) {
                Log.w(TAG, "Fout bij stoppen GMS Cast Receiver: ${e.message}")
            }
            _isGmsActive.value = false
            _statusText.value = "Gestopt"
            sessionManager.log("⏹️ Officiële GMS Cast Receiver gestopt")
        }
    }
}
