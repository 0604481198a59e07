/*
 * Picks a 1000-byte local video through the Send tab's file picker and casts it to an AirPlay
 * device added by hand. It then fetches the URL the player was given and checks both the full
 * response and ranged responses. The picker request is answered through Robolectric's activity
 * shadow with a file URI. The loaded media's contentId supplies the port and path of the server
 * that serves the file.
 */
package com.telvovia.castreceiver

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.webkit.MimeTypeMap
import com.telvovia.castreceiver.service.CastReceiverService
import com.telvovia.castreceiver.ui.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File

/** A file picked on the Send tab is served by LocalMediaServer and cast to the app's own AirPlay receiver. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2600dp")
class LocalFileSendTest {

    private val app get() = CastReceiverApp.instance

    @Test
    fun pickAFileCastItAndServeItsRanges() {
        app.preferences.onboardingDone = true
        // Lets the picked file's mp4 extension resolve to video/mp4, which the screen must then
        // show.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("mp4", "video/mp4")
        // Byte n holds n % 251, so neighbouring 10-byte ranges differ and a wrong offset changes
        // the compared text.
        val file = File(app.cacheDir, "holiday.mp4").apply { writeBytes(ByteArray(1000) { (it % 251).toByte() }) }
        val activity = ScreenSupport.start(MainActivity::class.java)
        val service = Robolectric.buildService(CastReceiverService::class.java).create()
        // Waits for the app's AirPlay receiver on 7000, which the hand-added device casts to.
        Loopback.listening(7000)
        try {
            ScreenSupport.click(activity, "Send")
            ScreenSupport.addByHand(activity, "AirPlay")
            ScreenSupport.click(activity, "File")
            // The second "Videos" is the picker button under the filter chips.
            ScreenSupport.click(activity, "Videos", 1)
            val request = shadowOf(activity).nextStartedActivityForResult
            assertEquals(Intent.ACTION_GET_CONTENT, request.intent.action)
            // Answers the picker as if the user had chosen the file.
            shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
            ScreenSupport.settle(activity)
            assertTrue(ScreenSupport.texts(activity).containsAll(listOf("holiday.mp4", "video/mp4")))

            ScreenSupport.click(activity, "Cast now")
            // Retries for up to 8 s until the player holds media whose contentId contains /media/.
            val url = Loopback.eventually(8000) {
                ScreenSupport.idle()
                app.playerManager.currentMedia.value!!.contentId.also { check(it.contains("/media/")) }
            }
            val path = url.substringAfter("127.0.0.1:")
            val port = path.substringBefore('/').toInt()
            val served = "/" + path.substringAfter('/')
            // Without a Range header the whole file comes back. The span that follows,
            // bytes=10-19, includes both ends, so it must answer 206 with 10 bytes.
            assertEquals(file.readBytes().decodeToString(), Loopback.http(port, served).second)
            // Range: a span, an open end, and the last N bytes.
            assertEquals(206 to file.readBytes().copyOfRange(10, 20).decodeToString(),
                Loopback.http(port, served, headers = mapOf("Range" to "bytes=10-19")))
            // bytes=990- has no end, so it runs to the last byte: indices 990 through 999.
            assertEquals(file.readBytes().copyOfRange(990, 1000).decodeToString(),
                Loopback.http(port, served, headers = mapOf("Range" to "bytes=990-")).second)
            // bytes=-4 means the last four bytes of 1000: indices 996 through 999.
            assertEquals(file.readBytes().copyOfRange(996, 1000).decodeToString(),
                Loopback.http(port, served, headers = mapOf("Range" to "bytes=-4")).second)
        } finally {
            service.destroy()
        }
    }
}
