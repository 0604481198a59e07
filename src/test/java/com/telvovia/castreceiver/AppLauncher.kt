package com.telvovia.castreceiver

import com.telvovia.castreceiver.ui.MainActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Config
import java.io.File

/**
 * Starts the app as Android would (README: "Start the app"): CastReceiverApp, then MainActivity through its
 * lifecycle; prints the texts on screen, writes target/launch.png and keeps the app running for
 * -Dlaunch.seconds (default 10). Not a test: surefire runs it only when asked with -Dtest=AppLauncher.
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
        while (System.currentTimeMillis() < end) {
            ScreenSupport.idle()
            Thread.sleep(1000)
        }
    }
}
