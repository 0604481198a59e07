/*
 * Exercises the Receive tab of MainActivity: the visibility switch that starts and stops
 * CastReceiverService, renaming the device, and the controls on the now-playing card. Because
 * Robolectric only records the service start, the test builds the service itself from the recorded
 * intent, and stop destroys it afterwards. The media card is driven by loading media straight into
 * the shared playerManager and then clicking the card's buttons.
 */
package com.telvovia.castreceiver

import com.telvovia.castreceiver.player.CastMediaItem
import com.telvovia.castreceiver.player.PlaybackState
import com.telvovia.castreceiver.service.CastReceiverService
import com.telvovia.castreceiver.ui.MainActivity
import com.telvovia.castreceiver.ui.PlayerActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

@RunWith(RobolectricTestRunner::class)
class ReceiveTabTest {

    private val app get() = CastReceiverApp.instance
    /**
     * Null until the switch is turned on; stop destroys the service only if it was set.
     */
    private var service: ServiceController<CastReceiverService>? = null

    @After
    fun stop() {
        service?.destroy()
        Thread.sleep(300)
    }

    private fun start(): MainActivity {
        app.preferences.onboardingDone = true
        return ScreenSupport.start(MainActivity::class.java)
    }

    @Test
    fun switchRenameAndMediaCard() {
        val activity = start()
        assertTrue("Not visible on the network" in ScreenSupport.texts(activity))
        ScreenSupport.toggle(activity)
        // Turning the switch on must request CastReceiverService. The recorded intent is then used
        // to create the service.
        val started = shadowOf(app).nextStartedService
        assertEquals(CastReceiverService::class.java.name, started.component?.className)
        service = Robolectric.buildService(CastReceiverService::class.java, started).create()
        val texts = ScreenSupport.texts(activity)
        // Once the service runs, the card shows the name it is visible as and the device address.
        assertTrue(texts.toString(), "Visible as" in texts && "127.0.0.1" in texts)

        // Clicking the current name opens the rename field.
        ScreenSupport.click(activity, "Cast Receiver")
        ScreenSupport.type(activity, "Kitchen")
        ScreenSupport.click(activity, "Save")
        assertTrue("Kitchen" in ScreenSupport.texts(activity))
        // The new name must reach the eureka_info reply on port 8008; the request is retried until
        // the server answers.
        val (_, info) = Loopback.eventually { Loopback.http(8008, "/setup/eureka_info") }
        assertTrue(info, info.contains("\"name\":\"Kitchen\""))

        ScreenSupport.toggle(activity)
        // Turning the switch off again must stop the service.
        assertEquals(CastReceiverService::class.java.name, shadowOf(app).nextStoppedService.component?.className)

        // The media card controls the player.
        app.playerManager.loadMedia(CastMediaItem("http://127.0.0.1:9/film.mp4", title = "Film", protocol = "FCast"))
        ScreenSupport.idle()
        val card = ScreenSupport.texts(activity)
        assertTrue(card.toString(), card.containsAll(listOf("Now playing", "Film", "FCast")))
        // Playback is started first so that the card offers Pause.
        app.playerManager.play()
        ScreenSupport.idle()
        ScreenSupport.click(activity, "Pause")
        assertEquals(PlaybackState.PAUSED, app.playerManager.playbackState.value)
        ScreenSupport.click(activity, "Mute")
        assertTrue(app.playerManager.isMuted.value)
        ScreenSupport.click(activity, "Full screen")
        // Full screen must open PlayerActivity.
        assertEquals(PlayerActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
        ScreenSupport.click(activity, "Stop")
        assertEquals(null, app.playerManager.currentMedia.value)
    }
}
