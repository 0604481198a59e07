package com.telvovia.castreceiver

import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import com.sun.net.httpserver.HttpServer
import com.telvovia.castreceiver.core.recorder.StreamRecorderManager
import com.telvovia.castreceiver.player.CastMediaItem
import com.telvovia.castreceiver.service.CastReceiverService
import com.telvovia.castreceiver.ui.MainActivity
import com.telvovia.castreceiver.ui.PlayerActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import java.net.InetSocketAddress

/** A stream on 127.0.0.1 recorded in the player, then played, renamed, shared, cast and deleted from the Send tab. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2600dp")
class RecordingsTest {

    /**
     * This is a getter, so each use reads the current application instance rather than one
     * captured when the test object was built.
     */
    private val app get() = CastReceiverApp.instance
    /**
     * This is the shared recorder whose recordingBytes and recordings flows the test polls. The
     * restart check further down builds a separate instance instead.
     */
    private val recorder get() = StreamRecorderManager.getInstance(app)

    /** The player's record control: the button that says "Record" or "Recording…". */
    private fun recordButton(v: View): Button? =
        if (v is Button && v.text.startsWith("Record")) v else (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { recordButton(g.getChildAt(it)) } }

    /**
     * Builds a PlayerActivity through setup with the item under the MEDIA_ITEM extra, the same key
     * the Send tab's Play action fills.
     */
    private fun player(item: CastMediaItem) =
        Robolectric.buildActivity(PlayerActivity::class.java, Intent(app, PlayerActivity::class.java).putExtra("MEDIA_ITEM", item)).setup().get()

    @Test
    fun recordAStreamThenUseTheRecordingFromTheSendTab() {
        // Set before any activity is built, so every screen below reads it as already done.
        app.preferences.onboardingDone = true
        // An endless stream: 4 KB every 20 ms.
        val stream = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            // Only /live.mp4 has a handler. A response length of 0 means chunked transfer with no
            // declared size, so the client keeps reading until it disconnects.
            createContext("/live.mp4") { ex ->
                ex.sendResponseHeaders(200, 0)
                // Each write is 4096 bytes of the value 7. runCatching swallows the IOException
                // raised when the recorder closes the connection, and that ends the loop.
                runCatching { ex.responseBody.use { out -> while (true) { out.write(ByteArray(4096) { 7 }); out.flush(); Thread.sleep(20) } } }
            }
            // A cached pool gives each exchange its own thread. Without it, the endless handler
            // would hold the server's only dispatcher thread.
            executor = java.util.concurrent.Executors.newCachedThreadPool()
            start()
        }
        // Starts with the Choreographer paused, so later idle calls decide when frames run.
        val main = ScreenSupport.start(MainActivity::class.java)
        val service = Robolectric.buildService(CastReceiverService::class.java).create()
        // Port 7000 is the one the AirPlay switch closes and reopens in SettingsTabTest.
        Loopback.listening(7000)
        try {
            // A protected stream is refused with its reason.
            val drm = player(CastMediaItem("http://127.0.0.1:${stream.address.port}/drm.mp4", title = "Film", drmScheme = "widevine", protocol = "Cast"))
            // The !! fails the test at once if no Button whose text starts with Record exists in
            // the player's view tree.
            recordButton(drm.window.decorView)!!.performClick()
            assertEquals("Protected (DRM) streams cannot be recorded", ShadowToast.getTextOfLatestToast())
            // A non-null byte count here would mean a recording began despite the refusal.
            assertNull(recorder.recordingBytes.value)

            // The protocol set here, FCast, shows up later in the saved row's subtitle.
            val activity = player(CastMediaItem("http://127.0.0.1:${stream.address.port}/live.mp4", title = "Evening news", protocol = "FCast"))
            val button = recordButton(activity.window.decorView)!!
            assertEquals("Record", button.text)
            button.performClick()
            // check throws until more than 20,000 bytes are written, which takes at least five
            // 4096-byte chunks. idle runs the main looper so flow updates reach the UI.
            Loopback.eventually { ScreenSupport.idle(); check((recorder.recordingBytes.value ?: 0) > 20_000) }
            // Only the prefix is compared, so whatever follows the ellipsis may vary.
            assertTrue(button.text.startsWith("Recording…"))
            // A second click on the same button stops the recording, which must then appear as
            // exactly one saved entry.
            button.performClick()
            Loopback.eventually { ScreenSupport.idle(); check(recorder.recordings.value.size == 1) }
            val saved = recorder.recordings.value.single()
            // The stored size must equal the bytes on disk once writing has stopped.
            assertEquals(saved.file.length(), saved.sizeBytes)

            // The own AirPlay receiver is added by hand, so a target is selected before the Link
            // section lists the recording.
            ScreenSupport.click(main, "Send")
            ScreenSupport.addByHand(main, "AirPlay")
            ScreenSupport.click(main, "Link")
            val texts = ScreenSupport.texts(main)
            // The subtitle joins the formatted size and the item's protocol with a bullet.
            assertTrue(texts.toString(), texts.containsAll(listOf("Saved recordings", "Evening news",
                "${StreamRecorderManager.formatBytes(saved.sizeBytes)} • FCast")))

            ScreenSupport.click(main, "Play")
            assertEquals(Uri.fromFile(saved.file).toString(),
                @Suppress("DEPRECATION") (shadowOf(main).nextStartedActivity.getSerializableExtra("MEDIA_ITEM") as CastMediaItem).contentId)

            ScreenSupport.click(main, "Rename")
            ScreenSupport.type(main, "Morning news")
            ScreenSupport.click(main, "Save")
            assertTrue("Morning news" in ScreenSupport.texts(main))
            // The list survives a restart.
            assertEquals(listOf("Morning news"), StreamRecorderManager(app).recordings.value.map { it.title })

            // Share opens a chooser that wraps a send intent. Its stream is a content URI that
            // must read back to the file's full length.
            ScreenSupport.click(main, "Share")
            val chooser = shadowOf(main).nextStartedActivity
            @Suppress("DEPRECATION")
            val shared = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
            assertEquals("content", shared.scheme)
            assertEquals(saved.file.length(), app.contentResolver.openInputStream(shared)!!.use { it.readBytes().size.toLong() })

            // Casting the recording makes the receiver load a served address containing /media/,
            // not the file path.
            ScreenSupport.click(main, "Cast now")
            Loopback.eventually { ScreenSupport.idle(); check(app.playerManager.currentMedia.value!!.contentId.contains("/media/")) }

            ScreenSupport.click(main, "Delete")
            // Delete removes the file itself, and with no recordings left the whole section
            // disappears.
            assertFalse(saved.file.exists())
            assertFalse("Saved recordings" in ScreenSupport.texts(main))
        } finally {
            // stop(0) does not wait for open exchanges, so the endless handler cannot hold up the
            // end of the test.
            service.destroy()
            stream.stop(0)
        }
    }
}
