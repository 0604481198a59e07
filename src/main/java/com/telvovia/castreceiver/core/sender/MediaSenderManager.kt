/*
 * Routes casting requests from the app to one protocol-specific sender client at a time and
 * mirrors that client's playback state into shared StateFlows for the UI. A cast starts with
 * castMedia, castSmartUrl or castLocalMedia. Each of these calls disconnect to release the
 * previous client and reset state, then creates the client for the device's protocol, links its
 * flows through observeClient and waits for its connect result. Transport and volume calls go to
 * every non-null client field; after castMedia, only the newly created client's field is set. All
 * work runs in a main-thread coroutine scope owned by the process-wide singleton.
 */
package com.telvovia.castreceiver.core.sender

import android.content.Context
import android.net.Uri
import android.util.Log
import com.telvovia.castreceiver.R
import com.telvovia.castreceiver.premium.Premium
import com.telvovia.castreceiver.premium.SessionKind
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Cross-protocol media sender manager. Routes playback commands
 * to the correct sender client based on the protocol of the connected device.
 */
class MediaSenderManager private constructor(private val context: Context) {

    private val TAG = "MediaSenderManager"

    companion object {
        /**
         * Volatile makes a fully built instance visible to other threads. The unsynchronized first
         * read in getInstance depends on this.
         */
        @Volatile
        private var INSTANCE: MediaSenderManager? = null

        fun getInstance(context: Context): MediaSenderManager {
            return INSTANCE ?: synchronized(this) {
                // The second null check inside the lock stops two threads from both creating an
                // instance. Only the application context is kept, so the singleton never holds on
                // to a passed Activity.
                INSTANCE ?: MediaSenderManager(context.applicationContext).also { INSTANCE = it }
            }
        }
    }

    /**
     * Main dispatcher: state flows and client fields are changed on one thread. SupervisorJob: a
     * failing launched command does not cancel the scope or the other running commands.
     */
    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())

    // Sub-manager for discovery across protocols
    val discoveryManager: DeviceDiscoveryManager = DeviceDiscoveryManager(context)
    
    // Local media server for serving local files to receivers
    val localMediaServer: LocalMediaServer = LocalMediaServer(context)

    // Sender Clients for each active protocol
    private var currentCastClient: CastSenderClient? = null
    /**
     * At most one of these client fields is set after castMedia, because disconnect clears all six
     * before a new client is assigned.
     */
    private var currentAirPlayClient: AirPlaySenderClient? = null
    private var currentDlnaClient: DlnaSenderClient? = null
    private var currentFCastClient: FCastSenderClient? = null
    private var currentClickShareClient: ClickShareSenderClient? = null
    private var currentPresentationClient: PresentationSenderClient? = null

    // Shared playback states
    private val _activeDevice = MutableStateFlow<DiscoveredDevice?>(null)
    /**
     * Cleared to null by disconnect, so a null value here means no cast is in progress.
     */
    val activeDevice: StateFlow<DiscoveredDevice?> = _activeDevice.asStateFlow()

    private val _activeTitle = MutableStateFlow("")
    val activeTitle: StateFlow<String> = _activeTitle.asStateFlow()

    private val _activeMediaUrl = MutableStateFlow("")
    val activeMediaUrl: StateFlow<String> = _activeMediaUrl.asStateFlow()

    private val _isConnecting = MutableStateFlow(false)
    val isConnecting: StateFlow<Boolean> = _isConnecting.asStateFlow()

    private val _isPlaying = MutableStateFlow(false)
    val isPlaying: StateFlow<Boolean> = _isPlaying.asStateFlow()

    /**
     * Position and duration are in milliseconds. They are copied from the active client by
     * observeClient and reset to 0 on disconnect.
     */
    private val _positionMs = MutableStateFlow(0L)
    val positionMs: StateFlow<Long> = _positionMs.asStateFlow()

    private val _durationMs = MutableStateFlow(0L)
    val durationMs: StateFlow<Long> = _durationMs.asStateFlow()

    private val _errorMessage = MutableStateFlow<String?>(null)
    val errorMessage: StateFlow<String?> = _errorMessage.asStateFlow()

    /**
     * Linear volume from 0 to 1, already clamped. It keeps the pre-mute level while muted, so
     * unmuting can restore it.
     */
    private val _volume = MutableStateFlow(1.0f)
    val volume: StateFlow<Float> = _volume.asStateFlow()

    private val _isMuted = MutableStateFlow(false)
    val isMuted: StateFlow<Boolean> = _isMuted.asStateFlow()

    /**
     * Parent of the four collector coroutines started by observeClient. Cancelling it stops all
     * copying from the old client.
     */
    private var observationJob: Job? = null
    /**
     * Background disconnect of the previous ClickShare and Presentation clients. castMedia joins
     * it before starting new content.
     */
    private var teardown: Job? = null

    /** Start casting media to the chosen physical device */
    fun castMedia(device: DiscoveredDevice, mediaUrl: String, title: String, contentType: String? = null) {
        // Everything runs in one coroutine, so the teardown, the state setup and the suspending
        // connect call happen strictly in order.
        scope.launch {
            // Disconnect any active stream
            disconnect()
            // disconnect has just replaced teardown with a fresh job. Joining it makes the new
            // cast wait until the old ClickShare or Presentation client has disconnected.
            teardown?.join()

            _activeDevice.value = device
            _activeTitle.value = title
            _activeMediaUrl.value = mediaUrl
            _isConnecting.value = true
            _errorMessage.value = null

            Log.d(TAG, "Start cast naar ${device.name} via ${device.protocol}: $mediaUrl")
            // Runs after disconnect has ended any earlier SEND session. The callback handed to
            // Premium runs stop(), which sends stop to the four media clients and then calls
            // disconnect.
            Premium.startSession(SessionKind.SEND) { stop() }

            // The when expression is exhaustive and yields the connect result as a Boolean. Each
            // branch stores its client and starts observing it before the connect call, so
            // commands and state updates sent during the connect already reach that client.
            val success = when (device.protocol) {
                SenderProtocol.GOOGLE_CAST -> {
                    val client = CastSenderClient(device)
                    currentCastClient = client
                    observeClient(client.isPlaying, client.positionMs, client.durationMs, client.errorMessage)
                    client.connectAndPlay(mediaUrl, title, contentType)
                }
                SenderProtocol.AIRPLAY -> {
                    val client = AirPlaySenderClient(device)
                    currentAirPlayClient = client
                    observeClient(client.isPlaying, client.positionMs, client.durationMs, client.errorMessage)
                    client.playMedia(mediaUrl, title)
                }
                SenderProtocol.DLNA -> {
                    val client = DlnaSenderClient(device)
                    currentDlnaClient = client
                    observeClient(client.isPlaying, client.positionMs, client.durationMs, client.errorMessage)
                    // DLNA is always given a content type. Without one, it is guessed from the URL
                    // by the Cast client's helper.
                    val finalContentType = contentType ?: CastSenderClient.guessContentType(mediaUrl)
                    client.playMedia(mediaUrl, title, finalContentType)
                }
                SenderProtocol.FCAST -> {
                    val client = FCastSenderClient(device)
                    currentFCastClient = client
                    observeClient(client.isPlaying, client.positionMs, client.durationMs, client.errorMessage)
                    client.connectAndPlay(mediaUrl, title, contentType)
                }
                SenderProtocol.MIRACAST, SenderProtocol.WIDI -> {
                    // No client is created, so the result is false. This protocol-specific message
                    // is kept, because the check below adds a generic text only when no error is
                    // set.
                    _errorMessage.value = context.getString(R.string.sender_err_miracast_system)
                    false
                }
                SenderProtocol.OPEN_SCREEN -> {
                    // Use CastSenderClient for Open Screen as well
                    val client = CastSenderClient(device)
                    currentCastClient = client
                    observeClient(client.isPlaying, client.positionMs, client.durationMs, client.errorMessage)
                    client.connectAndPlay(mediaUrl, title, contentType)
                }
                SenderProtocol.CLICKSHARE -> {
                    // Use ClickShare client
                    val client = ClickShareSenderClient(device)
                    currentClickShareClient = client
                    observeClient(client.isPlaying, client.positionMs, client.durationMs, client.errorMessage)
                    client.connectAndPresent(mediaUrl, title)
                }
                SenderProtocol.POWERPOINT_SLIDES -> {
                    // Use PowerPoint slide presentation
                    val client = PresentationSenderClient(device)
                    currentPresentationClient = client
                    observeClient(client.isPlaying, client.positionMs, client.durationMs, client.errorMessage)
                    client.loadPresentation(title, mediaUrl)
                }
            }

            _isConnecting.value = false
            // A message already set by the client's error flow or by a branch takes priority. For
            // example, a Cast connect failure that produced its own error text keeps that text,
            // not sender_err_connect_failed.
            if (!success && _errorMessage.value == null) {
                _errorMessage.value = context.getString(R.string.sender_err_connect_failed, device.name)
            }
        }
    }

    /**
     * Smart Cast parses the input URL into YouTube or Website categories
     * and routes it correctly including YouTube DIAL casting.
     */
    fun castSmartUrl(device: DiscoveredDevice, rawUrl: String, customTitle: String = "") {
        val smartUrl = SmartUrlClassifier.classify(rawUrl)
        // A custom title of only spaces trims to empty, so the classifier's suggested title is
        // used.
        val title = customTitle.trim().ifEmpty { smartUrl.suggestedTitle }

        when (smartUrl.type) {
            SmartContentType.YOUTUBE -> {
                val videoId = smartUrl.youtubeVideoId
                if (videoId != null) {
                    // Runs DIAL first and falls back to castMedia only if the DIAL launch fails.
                    // That fallback disconnects again and sets the shared state again itself.
                    scope.launch {
                        // The previous client is let go first, as the castMedia fallbacks below
                        // do too.
                        disconnect()
                        _activeDevice.value = device
                        _activeTitle.value = title
                        _activeMediaUrl.value = rawUrl
                        _isConnecting.value = true
                        _errorMessage.value = null

                        // Try launching YouTube via DIAL first
                        val dialClient = DialSenderClient(device.ip)
                        // Suspends in this main-scope coroutine until the DIAL launch request
                        // reports success or failure.
                        val dialSuccess = dialClient.launchYouTube(videoId)

                        if (dialSuccess) {
                            Log.d(TAG, "YouTube video $videoId gestart via DIAL op ${device.name}")
                            // No sender client is observed on this path, so the playing flag is
                            // set directly from the DIAL result.
                            _isPlaying.value = true
                            _isConnecting.value = false
                        } else {
                            // Fallback based on device type
                            _isConnecting.value = false
                            when (device.protocol) {
                                SenderProtocol.POWERPOINT_SLIDES, SenderProtocol.CLICKSHARE -> {
                                    // YouTube embed URL for web-rendering receivers
                                    val embedUrl = "https://www.youtube.com/embed/$videoId?autoplay=1"
                                    castMedia(device, embedUrl, title, "text/html")
                                }
                                // Cast-type receivers get the standard watch URL; any other
                                // protocol gets the raw URL and the classifier's MIME type.
                                SenderProtocol.GOOGLE_CAST, SenderProtocol.OPEN_SCREEN -> {
                                    // Pass standard watch URL to Cast receiver
                                    val watchUrl = "https://www.youtube.com/watch?v=$videoId"
                                    castMedia(device, watchUrl, title, "video/mp4") // Default mime
                                }
                                else -> {
                                    castMedia(device, rawUrl, title, smartUrl.mimeType)
                                }
                            }
                        }
                    }
                } else {
                    castMedia(device, rawUrl, title, smartUrl.mimeType)
                }
            }
            SmartContentType.WEBSITE -> {
                // Websites go as HTML to presentation receivers and as a web page to Cast receivers
                if (device.protocol == SenderProtocol.POWERPOINT_SLIDES || device.protocol == SenderProtocol.CLICKSHARE) {
                    castMedia(device, rawUrl, title, "text/html")
                } else if (device.protocol == SenderProtocol.GOOGLE_CAST || device.protocol == SenderProtocol.OPEN_SCREEN) {
                    // Follows the same sequence as castMedia (disconnect, state setup, observe,
                    // connect), but calls castWebPage on the Cast client.
                    scope.launch {
                        disconnect()
                        _activeDevice.value = device
                        _activeTitle.value = title
                        _activeMediaUrl.value = rawUrl
                        _isConnecting.value = true
                        _errorMessage.value = null

                        val client = CastSenderClient(device)
                        currentCastClient = client
                        observeClient(client.isPlaying, client.positionMs, client.durationMs, client.errorMessage)
                        val success = client.castWebPage(rawUrl, title)
                        _isConnecting.value = false
                        if (!success && _errorMessage.value == null) {
                            // Like castMedia, this uses a generic website message only when the
                            // client has not already reported its own error.
                            _errorMessage.value = context.getString(R.string.sender_err_website_failed, device.name)
                        }
                    }
                } else {
                    castMedia(device, rawUrl, title, smartUrl.mimeType)
                }
            }
            // All non-YouTube, non-website content goes straight to castMedia with the MIME type
            // from the classifier.
            SmartContentType.PRESENTATION, SmartContentType.IMAGE, SmartContentType.VIDEO, SmartContentType.AUDIO, SmartContentType.LIVE_STREAM -> {
                castMedia(device, rawUrl, title, smartUrl.mimeType)
            }
        }
    }

    /**
     * Registers the file with the local media server and casts its URL.
     */
    fun castLocalMedia(device: DiscoveredDevice, uri: Uri, mimeType: String, title: String) {
        // The server returns a URL for the registered content URI. The receiver then fetches the
        // file over that URL, using the MIME type given here.
        val url = localMediaServer.registerMedia(uri, mimeType, title)
        castMedia(device, url, title, mimeType)
    }

    private fun observeClient(
        clientIsPlaying: StateFlow<Boolean>,
        clientPosition: StateFlow<Long>,
        clientDuration: StateFlow<Long>,
        clientError: StateFlow<String?>
    ) {
        // Cancels the collectors of any previous client first, so two clients never write into the
        // same shared flows.
        observationJob?.cancel()
        observationJob = scope.launch {
            launch {
                clientIsPlaying.collect { playing ->
                    _isPlaying.value = playing
                }
            }
            launch {
                clientPosition.collect { pos ->
                    _positionMs.value = pos
                }
            }
            launch {
                clientDuration.collect { dur ->
                    _durationMs.value = dur
                }
            }
            launch {
                // Only non-null errors are copied. If the client later clears its error, the
                // manager's message stays until a new cast or disconnect resets it.
                clientError.collect { err ->
                    if (err != null) {
                        _errorMessage.value = err
                    }
                }
            }
        }
    }

    /**
     * ClickShare and Presentation clients take no resume, pause, seek or stop commands here. Slide
     * control uses sendSlideAction.
     */
    fun play() {
        scope.launch {
            currentCastClient?.resume()
            currentAirPlayClient?.resume()
            currentDlnaClient?.resume()
            currentFCastClient?.resume()
        }
    }

    fun pause() {
        scope.launch {
            currentCastClient?.pause()
            currentAirPlayClient?.pause()
            currentDlnaClient?.pause()
            currentFCastClient?.pause()
        }
    }

    fun seekTo(positionMs: Long) {
        scope.launch {
            currentCastClient?.seekTo(positionMs)
            currentAirPlayClient?.seekTo(positionMs)
            currentDlnaClient?.seekTo(positionMs)
            currentFCastClient?.seekTo(positionMs)
        }
    }

    /**
     * The stop commands are issued before disconnect releases and clears the clients in the same
     * coroutine.
     */
    fun stop() {
        scope.launch {
            currentCastClient?.stop()
            currentAirPlayClient?.stop()
            currentDlnaClient?.stop()
            currentFCastClient?.stop()
            disconnect()
        }
    }

    fun setVolume(newVolume: Float) {
        // Example: 1.4 is stored as 1.0 and -0.2 as 0.0.
        val clamped = newVolume.coerceIn(0f, 1f)
        _volume.value = clamped
        scope.launch {
            // Cast takes level and mute flag together, so the current mute state is sent along
            // with it.
            currentCastClient?.setVolume(clamped, _isMuted.value)
            // DLNA takes an integer percentage, truncated. For example, 0.456 × 100 = 45.6 becomes
            // 45.
            currentDlnaClient?.setVolume((clamped * 100).toInt())
            currentAirPlayClient?.setVolume(clamped)
            currentFCastClient?.setVolume(clamped)
        }
    }

    fun setMuted(muted: Boolean) {
        _isMuted.value = muted
        scope.launch {
            // Cast gets the stored volume with the new mute flag, so the level is kept and only
            // the mute state changes.
            currentCastClient?.setVolume(_volume.value, muted)
            currentDlnaClient?.setMute(muted)
            // AirPlay and FCast receive no mute call here. Muting sends volume 0 and unmuting
            // restores the stored level, which stays unchanged in _volume.
            if (!muted) {
                currentAirPlayClient?.setVolume(_volume.value)
                currentFCastClient?.setVolume(_volume.value)
            } else {
                currentAirPlayClient?.setVolume(0f)
                currentFCastClient?.setVolume(0f)
            }
        }
    }

    fun toggleMute() {
        setMuted(!_isMuted.value)
    }

    /** Sends a slide action to the active presentation client */
    fun sendSlideAction(action: String, slide: Int = 0) {
        scope.launch {
            // Does nothing unless the last cast used the POWERPOINT_SLIDES protocol, because only
            // that branch sets this client.
            currentPresentationClient?.sendAction(action, slide)
        }
    }

    fun disconnect() {
        // Ends the SEND session before any new one starts. castMedia and the web-page path both
        // call disconnect before connecting.
        Premium.endSession(SessionKind.SEND)
        // Collection is cancelled before the resets below, so the reset values are not overwritten
        // by output from the old client.
        observationJob?.cancel()
        observationJob = null
        
        // Release Cast Client
        currentCastClient?.release()
        currentCastClient = null

        // Release AirPlay Client
        currentAirPlayClient?.release()
        currentAirPlayClient = null

        // Release DLNA Client
        currentDlnaClient?.release()
        currentDlnaClient = null

        // Release FCast Client
        currentFCastClient?.release()
        currentFCastClient = null

        // Release the ClickShare and Presentation clients; a new cast waits for this, so their stop
        // cannot reach the receiver after the new content.
        val clickShareClient = currentClickShareClient
        val presentationClient = currentPresentationClient
        teardown = scope.launch {
            clickShareClient?.disconnect()
            presentationClient?.disconnect()
        }
        currentClickShareClient = null
        currentPresentationClient = null

        _activeDevice.value = null
        _activeTitle.value = ""
        _activeMediaUrl.value = ""
        _isPlaying.value = false
        _positionMs.value = 0
        _durationMs.value = 0
        // Volume and mute go back to their defaults, so a new cast does not inherit the previous
        // device's level or mute state.
        _volume.value = 1.0f
        _isMuted.value = false
        _isConnecting.value = false
        _errorMessage.value = null
    }
}
