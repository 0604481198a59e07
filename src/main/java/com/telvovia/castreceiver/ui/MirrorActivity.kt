/*
 * Shows a black full-screen frame holding one SurfaceView and hands that surface to the video
 * decoder of MirrorSession's current receiver. When the decoder reports a video size, the view is
 * resized to keep the sender's aspect ratio. The screen finishes whenever MirrorSession.active
 * emits false, and a finishing destroy stops the session, so the session and the screen end
 * together either way. The decoder is looked up again on every access, so each surface callback
 * sees the receiver present at that moment.
 */
package com.telvovia.castreceiver.ui

import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.WindowManager
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch

import com.telvovia.castreceiver.core.cast.streaming.MirrorSession

/** The mirror screen: while MirrorSession is active, its video decoder draws on this screen's surface. */
class MirrorActivity : AppCompatActivity(), SurfaceHolder.Callback {

    private lateinit var surfaceView: SurfaceView
    /**
     * Re-read on each use; null when MirrorSession has no receiver.
     */
    private val decoder get() = MirrorSession.receiver?.video

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        surfaceView = SurfaceView(this)
        setContentView(FrameLayout(this).apply {
            setBackgroundColor(Color.BLACK)
            // -1 is MATCH_PARENT, so the view fills the frame until the first video size arrives.
            addView(surfaceView, FrameLayout.LayoutParams(-1, -1, Gravity.CENTER))
        })
        surfaceView.holder.addCallback(this)
        // Collection lasts as long as lifecycleScope. Every false value finishes the screen.
        lifecycleScope.launch { MirrorSession.active.collect { if (!it) finish() } }
    }

    override fun surfaceCreated(holder: SurfaceHolder) {
        // With no receiver, no size callback is set and nothing is attached, so the screen stays
        // black.
        val video = decoder ?: return
        // Keeps the sender's aspect ratio inside the screen.
        video.onVideoSize = { w, h ->
            surfaceView.post {
                val root = surfaceView.parent as FrameLayout
                // The smaller ratio makes the video fit both ways. For example, a 1920×1080 frame
                // with 720×1280 video gives min(2.67, 0.84375) = 0.84375, which yields 607×1080
                // centred, with black bars at the sides.
                val scale = minOf(root.width.toFloat() / w, root.height.toFloat() / h)
                surfaceView.layoutParams = FrameLayout.LayoutParams((w * scale).toInt(), (h * scale).toInt(), Gravity.CENTER)
            }
        }
        // A failed attach is swallowed, and the screen stays black.
        runCatching { video.attach(holder.surface) }
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) = Unit

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        // The decoder stops drawing when the surface goes away; surfaceCreated attaches it again
        // when a new surface exists.
        decoder?.detach()
    }

    override fun onDestroy() {
        // Only a real finish stops the session. A recreation, such as a configuration change,
        // keeps mirroring running.
        if (isFinishing) MirrorSession.stop()
        super.onDestroy()
    }
}
