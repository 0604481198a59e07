package com.telvovia.castreceiver

import com.telvovia.castreceiver.core.sender.MediaSenderManager
import com.telvovia.castreceiver.service.CastReceiverService
import com.telvovia.castreceiver.ui.MainActivity
import com.telvovia.castreceiver.ui.WebCastActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The Send tab against the app's own receivers on 127.0.0.1, added by hand. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2600dp")
class SendTabTest {

    private val app get() = CastReceiverApp.instance
    /**
     * Its positionMs flow is what the panel learns back from the receiver.
     */
    private val sender get() = MediaSenderManager.getInstance(app)

    @Test
    fun addReceiversByHandCastToThemAndControlPlayback() {
        app.preferences.onboardingDone = true
        val activity = ScreenSupport.start(MainActivity::class.java)
        val service = Robolectric.buildService(CastReceiverService::class.java).create()
        Loopback.listening(7000)
        try {
            ScreenSupport.click(activity, "Send")
            // An empty address is refused.
            ScreenSupport.click(activity, "Add by IP")
            // enabled looks only at the first node showing Add. Cancel then closes the dialog
            // without adding anything.
            assertFalse(ScreenSupport.enabled(activity, "Add"))
            ScreenSupport.click(activity, "Cancel")

            // Reading nextStartedActivity takes intents off the queue, so pages already seen are
            // kept here for later calls.
            val webPages = mutableListOf<String>()
            /** What the receiver behind [badge] shows: the player's item, or the web view's page. */
            fun shown(badge: String): String? = if (badge == "Slides") {
                // Drains every started activity, player starts included, and keeps only the
                // WebCastActivity ones.
                generateSequence { shadowOf(app).nextStartedActivity }
                    .filter { it.component?.className == WebCastActivity::class.java.name }
                    .forEach { webPages += it.getStringExtra("WEB_URL")!! }
                webPages.lastOrNull()
            } else app.playerManager.currentMedia.value?.contentId

            fun expectShown(badge: String, url: String) = Loopback.eventually(8000) {
                ScreenSupport.idle()
                // The badge is the assertion message, so a failure names the receiver it happened
                // on.
                assertEquals(badge, url, shown(badge))
            }

            // An empty port keeps the dialog's default. ClickShare and Slides use 8008, where the
            // app's receiver also serves UPnP and eureka_info. The index i is the new receiver's
            // place in the rail.
            for ((i, receiver) in listOf("AirPlay" to "", "FCast" to "", "ClickShare" to "8008", "Slides" to "8008").withIndex()) {
                val (badge, port) = receiver
                ScreenSupport.addByHand(activity, badge, port, "My $badge")
                // The rail is scrolled to the i-th item, so the receiver just added is on screen
                // before it is clicked by name.
                ScreenSupport.scrollRail(activity, i)
                ScreenSupport.click(activity, "My $badge")

                ScreenSupport.click(activity, "Examples")
                ScreenSupport.click(activity, "Cast now")
                // Examples picks the sample stream, and Cast now sends it to the selected
                // receiver.
                expectShown(badge, "https://test-streams.mux.dev/x36xhzz/x36xhzz.m3u8")

                ScreenSupport.click(activity, "Link")
                ScreenSupport.click(activity, "NPO 3FM")
                // The button is labelled with the selected receiver, so it confirms which target
                // gets the link.
                ScreenSupport.click(activity, "Goes to My $badge")
                expectShown(badge, "https://icecast.omroep.nl/3fm-bb-mp3")

                // Typing replaces the link field's text. Port 9 has no listener, so the link never
                // loads, but the receiver still takes it as current media.
                ScreenSupport.type(activity, "http://127.0.0.1:9/typed-$badge.mp4")
                ScreenSupport.click(activity, "Goes to My $badge")
                expectShown(badge, "http://127.0.0.1:9/typed-$badge.mp4")
            }

            // The panel's controls reach the FCast receiver.
            ScreenSupport.click(activity, "My FCast")
            ScreenSupport.click(activity, "Goes to My FCast")
            // The link field still holds the last URL typed, the Slides one, so selecting My FCast
            // resends that URL.
            expectShown("FCast", "http://127.0.0.1:9/typed-Slides.mp4")
            ScreenSupport.click(activity, "Forward 30 seconds")
            // Forward 30 seconds from position 0 gives 30,000 ms on the receiver's player first.
            Loopback.eventually { ScreenSupport.idle(); assertEquals(30_000L, app.playerManager.currentPositionMs.value) }
            // The receiver's playback update comes back to the panel.
            Loopback.eventually { ScreenSupport.idle(); assertEquals(30_000L, sender.positionMs.value) }
            ScreenSupport.click(activity, "Pause")
            // The link can't load, so a late load error may turn the state IDLE; the player's own flag tells the pause.
            Loopback.eventually { ScreenSupport.idle(); assertEquals(false, app.playerManager.player?.playWhenReady) }
            ScreenSupport.click(activity, "Mute")
            // Mute shows up as a volume of exactly zero on the receiving player.
            Loopback.eventually { ScreenSupport.idle(); assertEquals(0f, app.playerManager.volume.value) }
            ScreenSupport.click(activity, "Stop")
            // The receiver stops before the panel hears back from the sender's thread.
            Loopback.eventually {
                // settle lays the panel out, so the Pause control is truly gone from the semantics
                // tree and not merely waiting for layout.
                ScreenSupport.settle(activity)
                assertEquals(null, app.playerManager.currentMedia.value)
                assertFalse(ScreenSupport.texts(activity).contains("Pause"))
            }

            // Nothing listens on port 9: the error card shows, and its button clears it.
            ScreenSupport.addByHand(activity, "FCast", "9", "Nobody")
            ScreenSupport.scrollRail(activity, 4)
            ScreenSupport.click(activity, "Nobody")
            ScreenSupport.click(activity, "Goes to Nobody")
            // The error text is matched by its prefix only, since the rest of the message is not
            // fixed here.
            Loopback.eventually { ScreenSupport.idle(); assertTrue(ScreenSupport.texts(activity).any { it.startsWith("FCast error") }) }
            ScreenSupport.click(activity, "Close")
            // Close removes the card at once, with no waiting.
            assertFalse(ScreenSupport.texts(activity).any { it.startsWith("FCast error") })
        } finally {
            service.destroy()
        }
    }
}
