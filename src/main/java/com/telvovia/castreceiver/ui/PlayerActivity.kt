package com.telvovia.castreceiver.ui

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import androidx.media3.ui.PlayerView

import com.telvovia.castreceiver.CastReceiverApp
import com.telvovia.castreceiver.player.CastMediaItem

/** Plays the Serializable extra "MEDIA_ITEM" full screen through CastPlayerManager, with the player's own controls. */
class PlayerActivity : AppCompatActivity() {

    private lateinit var playerView: PlayerView
    private val playerManager get() = CastReceiverApp.instance.playerManager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (CastReceiverApp.instance.preferences.keepScreenOn) {
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
        playerView = PlayerView(this)
        setContentView(playerView)
        play(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        play(intent)
    }

    private fun play(intent: Intent) {
        val item = if (Build.VERSION.SDK_INT >= 33) intent.getSerializableExtra("MEDIA_ITEM", CastMediaItem::class.java)
        else @Suppress("DEPRECATION") intent.getSerializableExtra("MEDIA_ITEM") as? CastMediaItem
        // A receiver has loaded the item already when it opens this screen.
        if (item != null && playerManager.currentMedia.value != item) playerManager.loadMedia(item)
        // loadMedia creates the player on the main thread; attach it after that.
        Handler(Looper.getMainLooper()).post { playerView.player = playerManager.player }
    }

    override fun onDestroy() {
        playerView.player = null
        super.onDestroy()
    }
}
