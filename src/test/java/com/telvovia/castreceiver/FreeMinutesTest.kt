/*
 * Follows one free sending session and one free receiving session through MainActivity without
 * premium, advancing the main looper's clock to use up the minutes. The send side casts a link to
 * a presentation device added by hand on port 8008, which is the app's own receiver, and watches
 * the countdown chip. The receive side plays a clip through AirPlay on port 7000. Each side has
 * its own 15 minutes: 15 minutes of sending clear the active device, and 15 later minutes of
 * receiving clear the player and post a notification.
 */
package com.telvovia.castreceiver

import android.app.NotificationManager
import android.content.Context
import android.os.Looper
import com.telvovia.castreceiver.core.sender.MediaSenderManager
import com.telvovia.castreceiver.service.CastReceiverService
import com.telvovia.castreceiver.ui.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration

/** Free minutes without an entitlement: a send and a receive session each stop when theirs run out. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2600dp")
class FreeMinutesTest {

    private val app get() = CastReceiverApp.instance

    /**
     * idleFor moves the main looper's clock forward by the given minutes and runs whatever became
     * due; settle then lets the screen catch up.
     */
    private fun minutesPass(activity: MainActivity, minutes: Long) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(minutes))
        ScreenSupport.settle(activity)
    }

    @Test
    fun sendingAndReceivingStopWhenTheFreeMinutesRunOut() {
        app.preferences.onboardingDone = true
        val activity = ScreenSupport.start(MainActivity::class.java)
        val service = Robolectric.buildService(CastReceiverService::class.java).create()
        // Waits for the receiver on 8008, which the hand-added device below points at.
        Loopback.listening(8008)
        try {
            // Sending slides to the app's own presentation receiver: the chip counts down.
            ScreenSupport.click(activity, "Send")
            ScreenSupport.addByHand(activity, "Slides", "8008", "My Slides")
            ScreenSupport.click(activity, "My Slides")
            ScreenSupport.click(activity, "Link")
            ScreenSupport.type(activity, "http://127.0.0.1:9/deck.html")
            ScreenSupport.click(activity, "Goes to My Slides")
            Loopback.eventually { ScreenSupport.settle(activity); check("15 free minutes left" in ScreenSupport.texts(activity)) }
            minutesPass(activity, 1)
            // One minute later the chip must drop from 15 to 14. If it does not, the failure
            // message lists every visible text.
            assertTrue(ScreenSupport.texts(activity).toString(), "14 free minutes left" in ScreenSupport.texts(activity))
            minutesPass(activity, 14)
            // After 14 more minutes, 15 in all, sending must end and the active device become
            // null.
            Loopback.eventually { ScreenSupport.settle(activity); assertNull(MediaSenderManager.getInstance(app).activeDevice.value) }
            assertTrue("Free time is up" in ScreenSupport.texts(activity))

            // Receiving from an AirPlay sender: playback stops and the notification says why.
            Loopback.eventually {
                Loopback.http(7000, "/play", "POST", "Content-Location: http://127.0.0.1:9/clip.mp4\nStart-Position: 0\n",
                    mapOf("Content-Type" to "text/parameters"))
            }
            ScreenSupport.idle()
            assertEquals("http://127.0.0.1:9/clip.mp4", app.playerManager.currentMedia.value?.contentId)
            // A further 15 minutes use up the receiving allowance, which must stop playback.
            minutesPass(activity, 15)
            assertNull(app.playerManager.currentMedia.value)
            val notes = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications
            assertTrue(notes.any { shadowOf(it).contentTitle == "Free minutes used up: tap to go Premium" })
        } finally {
            // Destroyed in finally so that a failed assertion does not leave the service and its
            // ports running.
            service.destroy()
        }
    }
}
