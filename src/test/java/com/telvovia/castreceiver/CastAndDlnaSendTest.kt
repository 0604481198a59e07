/*
 * Runs end to end under Robolectric. It opens MainActivity with onboarding marked done, creates
 * CastReceiverService, and waits for the DLNA description on port 8008 and a listener on 8009. It
 * then drives the Send tab by visible texts through ScreenSupport. The app sends first to its own
 * DLNA renderer, then to its own Cast receiver, and controls the Cast session. Each result is
 * checked by polling the shared player manager or the screen texts. The test ends by destroying
 * the service mid-session and expecting the panel's connection error.
 */
package com.telvovia.castreceiver

import com.telvovia.castreceiver.core.sender.MediaSenderManager
import com.telvovia.castreceiver.player.PlaybackState
import com.telvovia.castreceiver.service.CastReceiverService
import com.telvovia.castreceiver.ui.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The Send tab to the app's own DLNA renderer and Google Cast receiver on 127.0.0.1, added by hand. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2600dp")
class CastAndDlnaSendTest {

    /**
     * Getters, so each use reads the current application instance.
     */
    private val app get() = CastReceiverApp.instance
    private val player get() = app.playerManager

    /**
     * Retries the block, settling the activity before each try, with a limit of 10_000 passed to
     * Loopback.eventually. It returns the block's value once the block stops throwing.
     */
    private fun <T> waitFor(activity: MainActivity, block: () -> T): T =
        Loopback.eventually(10_000) { ScreenSupport.settle(activity); block() }

    @Test
    fun castToTheDlnaRendererAndTheCastReceiverAndControlIt() {
        // Set before the activity starts, so startup already sees onboarding as done.
        app.preferences.onboardingDone = true
        val activity = ScreenSupport.start(MainActivity::class.java)
        val service = Robolectric.buildService(CastReceiverService::class.java).create()
        // Both checks wait for the service's servers before any UI step sends to them.
        Loopback.eventually { Loopback.http(8008, "/upnp/description.xml") }
        Loopback.listening(8009)

        // A renderer added by hand is found by a unicast SSDP search at its address.
        ScreenSupport.click(activity, "Send")
        ScreenSupport.addByHand(activity, "DLNA", name = "Den")
        ScreenSupport.click(activity, "Den")
        ScreenSupport.click(activity, "Link")
        ScreenSupport.type(activity, "http://127.0.0.1:9/dlna.mp4")
        ScreenSupport.click(activity, "Goes to Den")
        // The receiving side's player holding the link is the proof that the renderer got the
        // send.
        waitFor(activity) { assertEquals("http://127.0.0.1:9/dlna.mp4", player.currentMedia.value?.contentId) }
        ScreenSupport.click(activity, "Stop")
        // Stop from the sender side must clear the receiver's current media.
        waitFor(activity) { assertEquals(null, player.currentMedia.value) }

        // The Cast receiver, added by hand (Cast is the dialog's first protocol).
        ScreenSupport.addByHand(activity, null, name = "Cast here")
        // This is the entry created by addByHand with no protocol chosen.
        ScreenSupport.click(activity, "Cast here")
        ScreenSupport.type(activity, "http://127.0.0.1:9/cast.mp4")
        ScreenSupport.click(activity, "Goes to Cast here")
        waitFor(activity) { assertEquals("http://127.0.0.1:9/cast.mp4", player.currentMedia.value?.contentId) }
        // The link cannot load, so the receiver's MEDIA_STATUS turns the panel to "Play".
        waitFor(activity) { check("Play" in ScreenSupport.texts(activity)) }
        // The receiver reports playing before the panel offers Pause.
        ScreenSupport.click(activity, "Play")
        waitFor(activity) { assertEquals(PlaybackState.PLAYING, player.playbackState.value) }
        waitFor(activity) { check("Pause" in ScreenSupport.texts(activity)) }
        ScreenSupport.click(activity, "Pause")
        waitFor(activity) { assertEquals(PlaybackState.PAUSED, player.playbackState.value) }
        ScreenSupport.click(activity, "Forward 30 seconds")
        // The link never played, so the position starts at zero. One 30-second step must leave
        // exactly 30_000 on the receiver and on the sender.
        waitFor(activity) { assertEquals(30_000L, player.currentPositionMs.value) }
        waitFor(activity) { assertEquals(30_000L, MediaSenderManager.getInstance(app).positionMs.value) }
        ScreenSupport.click(activity, "Mute")
        waitFor(activity) { assertTrue(player.isMuted.value) }
        ScreenSupport.click(activity, "Stop")
        waitFor(activity) { assertEquals(null, player.currentMedia.value) }

        // The receiver goes away mid-session: the panel's error card says so.
        ScreenSupport.click(activity, "Goes to Cast here")
        waitFor(activity) { assertEquals("http://127.0.0.1:9/cast.mp4", player.currentMedia.value?.contentId) }
        // Destroying the service takes the receiver away while the sender still holds the session.
        service.destroy()
        // A prefix match, because the error text may carry more after this phrase.
        waitFor(activity) { check(ScreenSupport.texts(activity).any { it.startsWith("Could not connect to the Cast receiver") }) }
    }
}
