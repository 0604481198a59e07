/*
 * Drives the Settings tab against the running receivers and checks what each setting does outside
 * the screen. That covers ports closing and reopening, HTTP answers on 8008, the device name in
 * eureka_info, autostart at boot, the keep-screen-on flag of a player a sender opens, and the app
 * language. Switches are reached by their position through ScreenSupport.toggle, so the order of
 * switches on screen is part of what the test expects. Steps depend on earlier ones; for example,
 * AirPlay is turned back on before the /play request.
 */
package com.telvovia.castreceiver

import android.content.Intent
import android.view.WindowManager
import androidx.appcompat.app.AppCompatDelegate
import com.telvovia.castreceiver.core.drm.DrmHelper
import com.telvovia.castreceiver.core.gms.MicroGHelper
import com.telvovia.castreceiver.service.BootReceiver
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
import java.net.Socket

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2600dp")
class SettingsTabTest {

    private val app get() = CastReceiverApp.instance

    /**
     * True when a TCP connect to the port fails, meaning nothing accepts connections there.
     */
    private fun closed(port: Int) = runCatching { Socket("127.0.0.1", port).close() }.isFailure

    @Test
    fun settingsDriveTheReceivers() {
        app.preferences.onboardingDone = true
        val activity = ScreenSupport.start(MainActivity::class.java)
        val service = Robolectric.buildService(CastReceiverService::class.java).create()
        try {
            // This sits inside the try, so a port that never opens still leads to service.destroy.
            Loopback.listening(7000)
            ScreenSupport.click(activity, "Settings")
            val texts = ScreenSupport.texts(activity)
            assertTrue(texts.toString(), texts.containsAll(listOf("This device", "AirPlay", "Receive from Apple devices")))
            // Only the prefix is checked, since the validity date varies.
            assertTrue(texts.any { it.startsWith("TLS identity valid until") })
            // The GMS and DRM rows say what this machine has.
            assertTrue(MicroGHelper.getGmsStatus(app).recommendation in texts)
            val widevine = if (DrmHelper.getDrmStatus().isWidevineSupported) "Supported" else "Not available"
            // A value row follows its label in the text list, so the text right after the label is
            // the status.
            assertEquals(widevine, texts[texts.indexOf("Widevine Modular") + 1])

            // Switches in order: Google Cast, Prefer Play services, AirPlay, DLNA, ..., Start on boot (9), Keep screen on (10)
            ScreenSupport.toggle(activity, 2)
            // The preference changes at once, but the listener on 7000 closes later, so the port
            // check waits for it.
            assertFalse(app.preferences.airPlayEnabled)
            Loopback.eventually { check(closed(7000)) }
            ScreenSupport.toggle(activity, 2)
            Loopback.listening(7000)
            // eventually returns the http pair, and its first value is the status code. While DLNA
            // is on, the UPnP description answers 200.
            assertEquals(200, Loopback.eventually { Loopback.http(8008, "/upnp/description.xml") }.first)
            ScreenSupport.toggle(activity, 3)
            // Switch 3 turns DLNA off, so that path gives 404 while 8008 itself still answers.
            Loopback.eventually { check(Loopback.http(8008, "/upnp/description.xml").first == 404) }

            // The device name row renames the receivers.
            ScreenSupport.click(activity, "Device name")
            ScreenSupport.type(activity, "Attic")
            ScreenSupport.click(activity, "Save")
            // The name must reach the JSON served by the running receiver, not only the
            // preference.
            Loopback.eventually { check("\"name\":\"Attic\"" in Loopback.http(8008, "/setup/eureka_info").second) }

            // Autostart: a boot starts receiving only once it is on.
            val boot = Intent(Intent.ACTION_BOOT_COMPLETED)
            BootReceiver().onReceive(app, boot)
            // Autostart is off at first, so a boot broadcast starts nothing.
            assertNull(shadowOf(app).nextStartedService)
            ScreenSupport.toggle(activity, 9)
            assertTrue(app.preferences.autoStart)
            BootReceiver().onReceive(app, boot)
            assertEquals(CastReceiverService::class.java.name, shadowOf(app).nextStartedService.component?.className)

            // Keep screen on (on by default) reaches the player that a sender opens (AirPlay is back after the DLNA restart).
            Loopback.eventually {
                // A raw AirPlay play request with a text/parameters body. The link on port 9
                // cannot load, but the request still opens PlayerActivity.
                Loopback.http(7000, "/play", "POST", "Content-Location: http://127.0.0.1:9/clip.mp4\nStart-Position: 0\n",
                    mapOf("Content-Type" to "text/parameters"))
            }
            ScreenSupport.idle()
            // The intent is kept and replayed, so each keepsScreenOn call builds a fresh player
            // that reads the setting as it stands.
            val open = generateSequence { shadowOf(app).nextStartedActivity }.first { it.component?.className == PlayerActivity::class.java.name }
            fun keepsScreenOn() = Robolectric.buildActivity(PlayerActivity::class.java, open).setup().get()
                .window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0
            // Switch 10 starts on, so the first flip turns it off and the second restores it.
            ScreenSupport.toggle(activity, 10)
            assertFalse(keepsScreenOn())
            ScreenSupport.toggle(activity, 10)
            assertTrue(keepsScreenOn())

            // The language picker sets the per-app language.
            ScreenSupport.click(activity, "Language")
            ScreenSupport.click(activity, "Nederlands")
            assertEquals("nl", AppCompatDelegate.getApplicationLocales().toLanguageTags())
        } finally {
            service.destroy()
        }
    }
}
