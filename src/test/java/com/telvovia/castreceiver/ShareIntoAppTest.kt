/*
 * Feeds ACTION_SEND intents into a running MainActivity through newIntent and checks what share
 * handling does with each one. An empty intent does nothing. A link is cast to a receiver added by
 * hand. A provider-backed file is played here or cast. A web page is opened or kept as a Send tab
 * card. A small ContentProvider under com.example.files serves a file from the cache directory.
 * Results are read from SharePayloadHandler's current item, the player manager's current media,
 * the queue of started activities and the screen's texts.
 */
package com.telvovia.castreceiver

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import com.telvovia.castreceiver.core.share.SharePayloadHandler
import com.telvovia.castreceiver.player.CastMediaItem
import com.telvovia.castreceiver.service.CastReceiverService
import com.telvovia.castreceiver.ui.MainActivity
import com.telvovia.castreceiver.ui.PlayerActivity
import com.telvovia.castreceiver.ui.WebCastActivity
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
import org.robolectric.shadows.ShadowChoreographer
import java.io.File

/** Another app shares into MainActivity: a link, a media file (from a provider) and a web page. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2600dp")
class ShareIntoAppTest {

    /** A provider as another app would offer a shared file. */
    class FilesProvider : ContentProvider() {
        override fun onCreate() = true
        private fun file(uri: Uri) = File(context!!.cacheDir, uri.lastPathSegment!!)
        /**
         * Returns one row with the file's name and its length, which is 500 for clip.mp4 here.
         */
        override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) =
            MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)).apply { addRow(arrayOf(uri.lastPathSegment, file(uri).length())) }
        override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
            ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY)
        /**
         * Every URI is reported as video/mp4, whatever it names.
         */
        override fun getType(uri: Uri) = "video/mp4"
        /**
         * Write operations change nothing.
         */
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
    }

    private val app get() = CastReceiverApp.instance

    /**
     * Text and stream extras are added only when not null, so share() alone gives a plain-text
     * send with no content.
     */
    private fun share(text: String? = null, stream: Uri? = null, type: String = "text/plain") =
        Intent(Intent.ACTION_SEND).setType(type).apply {
            text?.let { putExtra(Intent.EXTRA_TEXT, it) }
            stream?.let { putExtra(Intent.EXTRA_STREAM, it) }
        }

    /** The screens of [type] started since the last call (the receivers open the player too). */
    private fun started(activity: MainActivity, type: Class<*>): List<Intent> =
        generateSequence { shadowOf(activity).nextStartedActivity }.filter { it.component?.className == type.name }.toList()

    @Test
    fun sharedLinksAndFilesAreCastPlayedOrKeptForTheSendTab() {
        app.preferences.onboardingDone = true
        Robolectric.setupContentProvider(FilesProvider::class.java, "com.example.files")
        // 500 bytes, each being the index times 7 cut to a byte. They are compared later with the
        // body the media server returns.
        val bytes = ByteArray(500) { (it * 7).toByte() }
        File(app.cacheDir, "clip.mp4").writeBytes(bytes)
        // This matches ScreenSupport.start, but the controller is built by hand because newIntent
        // needs it.
        ShadowChoreographer.setPaused(true)
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        val service = Robolectric.buildService(CastReceiverService::class.java).create()
        Loopback.listening(7000)
        try {
            // Within the Send tab's search the app's own AirPlay receiver is added by hand.
            ScreenSupport.settle(activity)
            ScreenSupport.click(activity, "Send")
            ScreenSupport.addByHand(activity, "AirPlay", name = "Living room")

            // An intent with nothing in it is ignored.
            controller.newIntent(Intent(Intent.ACTION_SEND).setType("text/plain"))
            ScreenSupport.settle(activity)
            assertNull(SharePayloadHandler.currentSharedItem.value)

            // A video link: the dialog offers the receiver, and casting loads it there.
            controller.newIntent(share("look: http://127.0.0.1:9/shared.mp4"))
            ScreenSupport.settle(activity)
            ScreenSupport.click(activity, "Living room")
            Loopback.eventually { ScreenSupport.idle(); assertEquals("http://127.0.0.1:9/shared.mp4", app.playerManager.currentMedia.value?.contentId) }

            // A media file: "play here" opens the player; casting serves it through LocalMediaServer.
            val clip = Uri.parse("content://com.example.files/clip.mp4")
            controller.newIntent(share(stream = clip, type = "video/mp4"))
            ScreenSupport.settle(activity)
            // The file is routed as video/mp4 by both the intent type and the provider.
            ScreenSupport.click(activity, "Play here")
            @Suppress("DEPRECATION")
            val items = started(activity, PlayerActivity::class.java).map { it.getSerializableExtra("MEDIA_ITEM") as CastMediaItem }
            // The title comes from the provider's display name. The /media/ path shows the player
            // gets a served address rather than the content URI.
            assertTrue(items.toString(), items.any { it.title == "clip.mp4" && it.contentId.contains("/media/") })
            // The same file is shared again, because the first share was used up by Play here.
            controller.newIntent(share(stream = clip, type = "video/mp4"))
            ScreenSupport.settle(activity)
            ScreenSupport.click(activity, "Living room")
            val served = Loopback.eventually {
                ScreenSupport.idle()
                app.playerManager.currentMedia.value!!.contentId.also { check(it.contains("/media/")) }
            }
            val port = served.substringAfter("127.0.0.1:").substringBefore('/').toInt()
            // The served body must be exactly the bytes written to the cache file.
            assertEquals(bytes.decodeToString(), Loopback.http(port, "/" + served.substringAfter("$port/")).second)

            // A web page: "play here" opens the web view; "go to sender" keeps it as the Send tab's card.
            controller.newIntent(share("https://example.org/article"))
            ScreenSupport.settle(activity)
            ScreenSupport.click(activity, "Play here")
            // The page opens in the web view, not the player.
            assertEquals(listOf("https://example.org/article"), started(activity, WebCastActivity::class.java).map { it.getStringExtra("WEB_URL") })
            controller.newIntent(share("https://example.org/other"))
            ScreenSupport.settle(activity)
            // Manage screens keeps the second shared page as a card on the Send tab, showing its
            // label, host and type.
            ScreenSupport.click(activity, "Manage screens")
            val card = ScreenSupport.texts(activity)
            assertTrue(card.toString(), card.containsAll(listOf("Shared link", "example.org", "text/html")))
            ScreenSupport.click(activity, "Close")
            // Closing the card also clears the handler's current item.
            assertNull(SharePayloadHandler.currentSharedItem.value)
            assertFalse("Shared link" in ScreenSupport.texts(activity))
        } finally {
            service.destroy()
        }
    }
}
