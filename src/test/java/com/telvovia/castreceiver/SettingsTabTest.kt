package com.telvovia.castreceiver

import android.content.Intent
import com.telvovia.castreceiver.service.BootReceiver
import com.telvovia.castreceiver.service.CastReceiverService
import com.telvovia.castreceiver.ui.MainActivity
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
@Config(qualifiers = "w411dp-h1400dp")
class SettingsTabTest {

    private val app get() = CastReceiverApp.instance

    @Test
    fun protocolSwitchRestartsTheReceivers() {
        app.preferences.onboardingDone = true
        val activity = ScreenSupport.start(MainActivity::class.java)
        val service = Robolectric.buildService(CastReceiverService::class.java).create()
        try {
            Loopback.eventually { Socket("127.0.0.1", 7000).close() }
            ScreenSupport.click(activity, "Settings")
            val texts = ScreenSupport.texts(activity)
            assertTrue(texts.toString(), texts.containsAll(listOf("This device", "AirPlay", "Receive from Apple devices")))
            // Switches in order: Google Cast, Prefer Play services, AirPlay, ...
            ScreenSupport.toggle(activity, 2)
            assertFalse(app.preferences.airPlayEnabled)
            Loopback.eventually { check(runCatching { Socket("127.0.0.1", 7000).close() }.isFailure) }
            assertTrue(texts.any { it.startsWith("TLS identity valid until") })
        } finally {
            service.destroy()
        }
    }

    @Test
    fun bootStartsReceivingOnlyWithAutostart() {
        val boot = Intent(Intent.ACTION_BOOT_COMPLETED)
        BootReceiver().onReceive(app, boot)
        assertNull(shadowOf(app).nextStartedService)
        app.preferences.autoStart = true
        BootReceiver().onReceive(app, boot)
        assertEquals(CastReceiverService::class.java.name, shadowOf(app).nextStartedService.component?.className)
    }
}
