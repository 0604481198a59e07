/*
 * Wraps one app-wide ExoPlayer and publishes Cast-style playback status as StateFlows. Public
 * commands first update the flows on the caller's thread. They then post the real player call to
 * the main looper and notify onStatusChangedListener there. The player and its MediaSession are
 * built lazily on the main thread, from init and again from loadMedia if needed. Player.Listener
 * callbacks then overwrite these early values with what the player reports, and a self-reposting
 * task samples position and duration each second while playing.
 */
package com.telvovia.castreceiver.player

import android.content.Context
import android.media.AudioManager
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.session.MediaSession
import com.telvovia.castreceiver.core.drm.DrmHelper
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Beheert de ExoPlayer-instantie en coördineert media-laden op de main thread.
 * Gebruikt Kotlin StateFlow om playback-status door te geven.
 */
class CastPlayerManager private constructor(private val context: Context) : Player.Listener {
    private val TAG = "CastPlayerManager"
    /**
     * All player work is posted through this handler, so the ExoPlayer is built on the main
     * looper, and its listener callbacks arrive on that thread too.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    private val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager

    /**
     * Null until the first posted initPlayer runs; nothing in this class resets it afterwards.
     */
    private var exoPlayer: ExoPlayer? = null
    /**
     * Stays null if building it threw in initPlayer; later calls return early because exoPlayer is
     * already set, so creation is not retried.
     */
    var mediaSession: MediaSession? = null
        private set

    // Huidige staat van de mediaspeler (StateFlow slaat altijd de actuele Cast-status op)
    private val _currentMedia = MutableStateFlow<CastMediaItem?>(null)
    val currentMedia: StateFlow<CastMediaItem?> = _currentMedia.asStateFlow()

    private val _playbackState = MutableStateFlow(PlaybackState.IDLE)
    val playbackState: StateFlow<PlaybackState> = _playbackState.asStateFlow()

    /**
     * Holds FINISHED, CANCELLED or ERROR while IDLE, otherwise null; play() compares against
     * FINISHED.
     */
    private val _idleReason = MutableStateFlow<String?>(null)
    val idleReason: StateFlow<String?> = _idleReason.asStateFlow()

    private val _currentPositionMs = MutableStateFlow(0L)
    val currentPositionMs: StateFlow<Long> = _currentPositionMs.asStateFlow()

    private val _durationMs = MutableStateFlow(0L)
    val durationMs: StateFlow<Long> = _durationMs.asStateFlow()

    /**
     * Requested level in 0..1, kept apart from mute so unmuting can restore it.
     */
    private val _volume = MutableStateFlow(1.0f)
    val volume: StateFlow<Float> = _volume.asStateFlow()

    private val _isMuted = MutableStateFlow(false)
    val isMuted: StateFlow<Boolean> = _isMuted.asStateFlow()

    // Callback die telkens wordt aangeroepen wanneer de playbackstatus verandert
    var onStatusChangedListener: (() -> Unit)? = null

    // Periodieke taak die tijdens afspelen elke seconde positie en duur bijwerkt
    private val positionUpdateRunnable = object : Runnable {
        override fun run() {
            val player = exoPlayer
            if (player != null && player.isPlaying) {
                _currentPositionMs.value = player.currentPosition
                // A non-positive duration, as reported while it is unknown, is published as 0.
                _durationMs.value = if (player.duration > 0) player.duration else 0L
            }
            // Reposts itself every time, so once started the loop keeps running, and no code here
            // removes it; while paused the flows keep their last values.
            mainHandler.postDelayed(this, 1000L)
        }
    }

    init {
        // Deferred to the main thread so getInstance may be called from any thread; the position
        // loop starts only after the player exists.
        mainHandler.post {
            initPlayer()
            mainHandler.post(positionUpdateRunnable)
        }
    }

    private fun initPlayer() {
        // Makes the repeated calls from init and every loadMedia harmless.
        if (exoPlayer != null) return

        val audioAttributes = AudioAttributes.Builder()
            .setUsage(C.USAGE_MEDIA)
            .setContentType(C.AUDIO_CONTENT_TYPE_MOVIE)
            .build()

        // Simuleert een moderne Chrome browser als User-Agent
        val httpDataSourceFactory = DefaultHttpDataSource.Factory()
            .setUserAgent("Mozilla/5.0 (Linux; Android 12; Mobile) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Mobile Safari/537.36")
            .setAllowCrossProtocolRedirects(true)
            .setConnectTimeoutMs(15000)
            .setReadTimeoutMs(15000)

        val dataSourceFactory = DefaultDataSource.Factory(context, httpDataSourceFactory)

        // The true flag lets the player handle audio focus itself; noisy handling pauses when
        // output becomes noisy, such as headphones being unplugged.
        exoPlayer = ExoPlayer.Builder(context)
            .setMediaSourceFactory(DefaultMediaSourceFactory(dataSourceFactory))
            .setAudioAttributes(audioAttributes, true)
            .setHandleAudioBecomingNoisy(true)
            .build().apply {
                addListener(this@CastPlayerManager)
                // Starts from the current flow values so the player matches the volume and mute
                // state already requested.
                volume = if (_isMuted.value) 0f else _volume.value
            }
            
        // Koppel de Media3 MediaSession aan de speler
        if (mediaSession == null) {
            try {
                // exoPlayer was assigned just above on this same thread, so the non-null assertion
                // holds here.
                mediaSession = MediaSession.Builder(context, exoPlayer!!)
                    .setId("CastReceiverMediaSession")
                    .build()
            } catch (e: Exception) {
                Log.e(TAG, "Failed to create MediaSession", e)
            }
        }
    }

    val player: ExoPlayer? get() = exoPlayer

    // Laad nieuwe media-inhoud
    fun loadMedia(item: CastMediaItem, autoplay: Boolean = true, startPositionMs: Long = 0L) {
        // Flows change at once on the caller's thread, so observers see BUFFERING or PAUSED before
        // the player has received the item.
        _currentMedia.value = item
        _currentPositionMs.value = startPositionMs
        _playbackState.value = if (autoplay) PlaybackState.BUFFERING else PlaybackState.PAUSED
        _idleReason.value = null

        mainHandler.post {
            initPlayer()
            val player = exoPlayer ?: return@post

            // Bouw de metadata op, met afbeelding indien aanwezig
            val metadataBuilder = MediaMetadata.Builder()
                .setTitle(item.title)
                .setArtist(item.subtitle)
            if (item.imageUrl != null) {
                metadataBuilder.setArtworkUri(Uri.parse(item.imageUrl))
            }

            val mediaItemBuilder = MediaItem.Builder()
                .setUri(item.contentId)
                // The MIME type tells HLS/DASH apart where the URL has no telling extension.
                .setMimeType(item.contentType)
                .setMediaMetadata(metadataBuilder.build())

            // DRM is set up when either a license URL or a scheme is non-empty, and a missing
            // scheme falls back to widevine. If DrmHelper returns null, the item still loads,
            // without DRM.
            if (!item.drmLicenseUrl.isNullOrEmpty() || !item.drmScheme.isNullOrEmpty()) {
                val drmConfiguration = DrmHelper.createDrmConfiguration(
                    item.drmScheme ?: "widevine",
                    item.drmLicenseUrl,
                    item.drmHeaders
                )
                if (drmConfiguration != null) {
                    mediaItemBuilder.setDrmConfiguration(drmConfiguration)
                    Log.d(TAG, "🔒 DRM geactiveerd voor stream (${item.drmScheme ?: "widevine"}): ${item.drmLicenseUrl}")
                }
            }

            val mediaItem = mediaItemBuilder.build()

            // Replaces whatever was loaded and starts at startPositionMs; playWhenReady then
            // decides whether the player moves on to playing or stays paused once ready.
            player.setMediaItem(mediaItem, startPositionMs)
            player.prepare()
            player.playWhenReady = autoplay

            Log.d(TAG, "Loaded media via [${item.protocol}]: ${item.title} -> ${item.contentId} (autoplay=${autoplay})")
            onStatusChangedListener?.invoke()
        }
    }

    fun play() {
        // A finished or stopped stream does not start again on play(), so IDLE and its reason stay.
        if (_currentMedia.value != null && _idleReason.value != "FINISHED") {
            _playbackState.value = PlaybackState.PLAYING
            _idleReason.value = null
        }
        // The player call is posted in every case, so a FINISHED stream still gets play() even
        // though the flows stay IDLE.
        mainHandler.post {
            exoPlayer?.play()
            onStatusChangedListener?.invoke()
        }
    }

    fun pause() {
        _playbackState.value = PlaybackState.PAUSED
        mainHandler.post {
            exoPlayer?.pause()
            onStatusChangedListener?.invoke()
        }
    }

    fun seekTo(positionMs: Long) {
        _currentPositionMs.value = positionMs
        mainHandler.post {
            exoPlayer?.seekTo(positionMs)
            onStatusChangedListener?.invoke()
        }
    }

    fun stop() {
        // Unlike STATE_ENDED or onPlayerError, this also clears the current item and zeroes
        // position and duration.
        _playbackState.value = PlaybackState.IDLE
        _idleReason.value = "CANCELLED"
        _currentMedia.value = null
        _currentPositionMs.value = 0L
        _durationMs.value = 0L

        mainHandler.post {
            exoPlayer?.stop()
            exoPlayer?.clearMediaItems()
            onStatusChangedListener?.invoke()
        }
    }

    fun setVolume(vol: Float) {
        // For example, 1.5 becomes 1.0 and -0.2 becomes 0.0.
        val clampedVol = vol.coerceIn(0f, 1f)
        _volume.value = clampedVol
        mainHandler.post {
            // While muted, the new level is only stored; setMuted(false) applies it later.
            if (!_isMuted.value) {
                exoPlayer?.volume = clampedVol
            }
            onStatusChangedListener?.invoke()
        }
    }

    fun setPlaybackSpeed(speed: Float) {
        // For example, 8.0 is sent as 4.0; speed is not kept in any flow.
        val clampedSpeed = speed.coerceIn(0.25f, 4.0f)
        mainHandler.post {
            exoPlayer?.setPlaybackSpeed(clampedSpeed)
            onStatusChangedListener?.invoke()
        }
    }

    fun setMuted(muted: Boolean) {
        _isMuted.value = muted
        mainHandler.post {
            // Reads _volume when the post runs, so a setVolume made before then is honoured.
            exoPlayer?.volume = if (muted) 0f else _volume.value
            onStatusChangedListener?.invoke()
        }
    }

    // --- Player.Listener overrides ---

    override fun onPlaybackStateChanged(playbackState: Int) {
        when (playbackState) {
            Player.STATE_BUFFERING -> {
                _playbackState.value = PlaybackState.BUFFERING
            }
            Player.STATE_READY -> {
                // Duration is read here because it is known once ready, and a negative value
                // becomes 0. Whether ready means PLAYING or PAUSED depends on isPlaying at this
                // moment.
                _durationMs.value = exoPlayer?.duration?.coerceAtLeast(0L) ?: 0L
                _playbackState.value = if (exoPlayer?.isPlaying == true) PlaybackState.PLAYING else PlaybackState.PAUSED
            }
            Player.STATE_ENDED -> {
                _playbackState.value = PlaybackState.IDLE
                _idleReason.value = "FINISHED"
            }
            // idleReason is left as it is, so a reason set by stop() or onPlayerError is kept
            // through this callback.
            Player.STATE_IDLE -> {
                _playbackState.value = PlaybackState.IDLE
            }
        }
        onStatusChangedListener?.invoke()
    }

    override fun onIsPlayingChanged(isPlaying: Boolean) {
        if (isPlaying) {
            _playbackState.value = PlaybackState.PLAYING
            _idleReason.value = null
        } else {
            // Only PLAYING drops to PAUSED, so a BUFFERING or IDLE state set by
            // onPlaybackStateChanged is not overwritten when playback stops for those reasons.
            if (_playbackState.value == PlaybackState.PLAYING) {
                _playbackState.value = PlaybackState.PAUSED
            }
        }
        onStatusChangedListener?.invoke()
    }

    override fun onPositionDiscontinuity(
        oldPosition: Player.PositionInfo,
        newPosition: Player.PositionInfo,
        reason: Int
    ) {
        // Seeks and jumps update the position at once instead of waiting for the one-second loop,
        // which only samples while playing.
        _currentPositionMs.value = newPosition.positionMs
        onStatusChangedListener?.invoke()
    }

    override fun onPlayerError(error: PlaybackException) {
        Log.e(TAG, "ExoPlayer playback error: ${error.message} (code=${error.errorCode})", error)
        _playbackState.value = PlaybackState.IDLE
        _idleReason.value = "ERROR"
        onStatusChangedListener?.invoke()
    }

    companion object {
        @Volatile
        private var instance: CastPlayerManager? = null

        fun getInstance(context: Context): CastPlayerManager {
            // Double-checked locking on a volatile field means that at most one instance is
            // created even when threads race. Only the application context is kept, so the
            // singleton holds no Activity.
            return instance ?: synchronized(this) {
                instance ?: CastPlayerManager(context.applicationContext).also {
                    instance = it
                }
            }
        }
    }
}
