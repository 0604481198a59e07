package com.telvovia.castreceiver

import com.telvovia.castreceiver.ui.MainActivity
import com.telvovia.castreceiver.service.CastReceiverService
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Config
import java.io.File

/**
 * Starts the app as Android would (README: "Start the app"): CastReceiverApp, then MainActivity through its
 * lifecycle; prints the texts on screen, writes target/launch.png and keeps the app running for
 * -Dlaunch.seconds (default 10), starting and stopping CastReceiverService as the app asks (-Dlaunch.receive=true
 * turns receiving on at the start). Not a test: surefire runs it only when asked with -Dtest=AppLauncher.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class AppLauncher {
    @Test
    fun launch() {
        val activity = ScreenSupport.start(MainActivity::class.java)
        println("Screen texts: " + ScreenSupport.texts(activity))
        ScreenSupport.screenshot(activity, File("target/launch.png"))
        println("Screenshot: target/launch.png")
        val end = System.currentTimeMillis() + 1000L * (System.getProperty("launch.seconds") ?: "10").toLong()
        val app = CastReceiverApp.instance
        if (System.getProperty("launch.receive") == "true") CastReceiverService.start(app)
        var service: ServiceController<CastReceiverService>? = null
        while (System.currentTimeMillis() < end) {
            ScreenSupport.idle()
            // What Android does with the app's startService/stopService calls.
            shadowOf(app).nextStartedService?.let {
                if (service == null) service = Robolectric.buildService(CastReceiverService::class.java, it).create()
                println("Receiving on 127.0.0.1 (8008, 7000, 46899, 7236, 1900, 5353)")
            }
            shadowOf(app).nextStoppedService?.let { service?.destroy(); service = null }
            Thread.sleep(200)
        }
        service?.destroy()
    }
}
