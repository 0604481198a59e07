/*
 * Plays a CastMediaItem full screen in a PlayerView and puts a record button in the top-end
 * corner. Each intent, on create and through onNewIntent, goes through play: the item is loaded
 * into the shared CastPlayerManager only when it differs from the current media, and the view is
 * then bound to the manager's player. The button text follows
 * StreamRecorderManager.recordingBytes, where null means no recording and a value is the byte
 * count so far. The player belongs to the manager; this screen only unbinds its view on destroy.
 */
package com.telvovia.castreceiver.ui

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import androidx.media3.ui.PlayerView
import android.view.Gravity
import android.widget.Button
import android.widget.FrameLayout
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import com.telvovia.castreceiver.R
import com.telvovia.castreceiver.core.recorder.StreamRecorderManager

import com.telvovia.castreceiver.CastReceiverApp
import com.telvovia.castreceiver.player.CastMediaItem

/** Plays the Serializable extra "MEDIA_ITEM" full screen through CastPlayerManager, with the player's own controls. */
class PlayerActivity : AppCompatActivity() {

    private lateinit var playerView: PlayerView
    private lateinit var recordButton: Button
    /**
     * Both getters resolve their singleton on every access.
     */
    private val recorder get() = StreamRecorderManager.getInstance(this)
    private val playerManager get() = CastReceiverApp.instance.playerManager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The preference is read once, at creation.
        if (CastReceiverApp.instance.preferences.keepScreenOn) {
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
        playerView = PlayerView(this)
        recordButton = Button(this).apply { setOnClickListener { toggleRecording() } }
        setContentView(FrameLayout(this).apply {
            addView(playerView)
            // -2 is WRAP_CONTENT, so the button stays small in the top-end corner.
            addView(recordButton, FrameLayout.LayoutParams(-2, -2, Gravity.TOP or Gravity.END))
        })
        // The button shows "Record", or the bytes copied while a recording runs.
        lifecycleScope.launch {
            recorder.recordingBytes.collect { bytes ->
                recordButton.text = if (bytes == null) getString(R.string.player_record)
                else getString(R.string.player_recording_progress, StreamRecorderManager.formatBytes(bytes))
            }
        }
        play(intent)
    }

    /** Records the stream this screen plays, or stops the running recording. */
    private fun toggleRecording() {
        // Non-null bytes mean a recording is running, so a click stops it.
        if (recorder.recordingBytes.value != null) {
            recorder.stopRecording()
            Toast.makeText(this, R.string.player_recording_saved, Toast.LENGTH_SHORT).show()
            return
        }
        // With no current media the click does nothing. Otherwise the recorder's answer decides
        // the toast: the started text, or the reason it cannot record.
        val info = recorder.startRecording(playerManager.currentMedia.value ?: return)
        Toast.makeText(this, if (info.canRecord) getString(R.string.player_recording_started) else info.reason, Toast.LENGTH_SHORT).show()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        play(intent)
    }

    private fun play(intent: Intent) {
        // API 33 and up use the typed overload. Older versions cast, so an extra of another type
        // gives null.
        val item = if (Build.VERSION.SDK_INT >= 33) intent.getSerializableExtra("MEDIA_ITEM", CastMediaItem::class.java)
        else @Suppress("DEPRECATION") intent.getSerializableExtra("MEDIA_ITEM") as? CastMediaItem
        // A receiver has loaded the item already when it opens this screen.
        if (item != null && playerManager.currentMedia.value != item) playerManager.loadMedia(item)
        // loadMedia creates the player on the main thread; attach it after that.
        Handler(Looper.getMainLooper()).post { playerView.player = playerManager.player }
    }

    override fun onDestroy() {
        // Only the view is unbound here; the manager's player is not released.
        playerView.player = null
        super.onDestroy()
    }
}
