/*
 * Runs the main activity under Robolectric and checks the first-start flow and a few app strings.
 * The flow test steps through onboarding by clicking on-screen button texts, then expects the
 * three tabs. A second launch in the same test must skip onboarding, so finishing it has to
 * persist beyond the first activity.
 */
package com.telvovia.castreceiver

import com.telvovia.castreceiver.ui.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class StartTest {

    private fun start() = ScreenSupport.start(MainActivity::class.java)

    @Test
    fun firstStartShowsOnboardingThenTabs() {
        val activity = start()
        var texts = ScreenSupport.texts(activity)
        // The full text list is the failure message, so a miss shows what was on screen.
        assertTrue(texts.toString(), "Welcome" in texts)
        // Two Next clicks must land on the last onboarding page, checked before Start.
        ScreenSupport.click(activity, "Next")
        ScreenSupport.click(activity, "Next")
        texts = ScreenSupport.texts(activity)
        assertTrue(texts.toString(), "Send and choose your language" in texts)
        ScreenSupport.click(activity, "Start")
        texts = ScreenSupport.texts(activity)
        assertTrue(texts.toString(), texts.containsAll(listOf("Receive", "Send", "Settings")))
        assertFalse("Welcome" in texts)

        // A second start goes straight to the tabs.
        val second = start()
        assertTrue(ScreenSupport.texts(second).containsAll(listOf("Receive", "Send", "Settings")))
    }

    @Test
    fun resourcesKeepTheirPinnedIds() {
        val app = RuntimeEnvironment.getApplication()
        // Fails if app_name's compiled id changes.
        assertEquals(0x7f12001c, R.string.app_name)
        assertEquals("Cast Receiver", app.getString(R.string.app_name))
        assertEquals("Receive", app.getString(R.string.main_tab_receive))
        assertEquals("Choose \"TV\"", app.getString(R.string.main_step3_title, "TV"))
        // The first 3 picks the plural form; the second fills the number.
        assertEquals("3 screens found", app.resources.getQuantityString(R.plurals.send_found_count, 3, 3))
    }
}
