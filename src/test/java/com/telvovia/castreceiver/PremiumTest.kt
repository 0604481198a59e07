package com.telvovia.castreceiver

import accountserver.AccountServerStandIn
import android.content.Intent
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.ProductDetails.SubscriptionOfferDetails
import com.telvovia.castreceiver.premium.Premium
import com.telvovia.castreceiver.service.CastReceiverService
import com.telvovia.castreceiver.ui.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The premium sheet against the account server stand-in (castreceiver.accountServer = 127.0.0.1:8799) and the store stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2600dp")
class PremiumTest {

    private val app get() = CastReceiverApp.instance

    private fun waitFor(activity: MainActivity, block: () -> Unit) = Loopback.eventually(8000) { ScreenSupport.settle(activity); block() }

    @Test
    fun signInPlansAndWebPayment() {
        app.preferences.onboardingDone = true
        val activity = ScreenSupport.start(MainActivity::class.java)
        ScreenSupport.click(activity, "Settings")
        ScreenSupport.click(activity, "Premium")
        // Opening the sheet refreshes on another thread: "Please wait…" until it ends.
        waitFor(activity) {
            val pitch = ScreenSupport.texts(activity)
            assertTrue(pitch.toString(), pitch.containsAll(listOf("Go Premium", "Account", "No store purchases", "Check again")))
        }

        // No server: pairing fails.
        ScreenSupport.click(activity, "Sign in on this device")
        waitFor(activity) { check("Pairing failed. Try again." in ScreenSupport.texts(activity)) }

        val server = AccountServerStandIn(8799).start()
        val service = Robolectric.buildService(CastReceiverService::class.java).create()
        try {
            ScreenSupport.click(activity, "Sign in on this device")
            val opened = Loopback.eventually { ScreenSupport.idle(); shadowOf(activity).nextStartedActivity!! }
            assertEquals(Intent.ACTION_VIEW, opened.action)
            // The browser opens the pairing's address: the account is linked.
            val url = opened.data.toString()
            assertEquals(200, Loopback.http(url.substringAfter("127.0.0.1:").substringBefore('/').toInt(), "/" + url.substringAfter("8799/")).first)
            // Linking shows the account, then refreshes on another thread: "Check again" returns when that ends.
            waitFor(activity) {
                val texts = ScreenSupport.texts(activity)
                check(texts.any { it.startsWith("Signed in as user-") } && "Check again" in texts)
            }

            // Checking again asks the server (still free) and the store, which now sells both plans: yearly first.
            BillingClient.catalogue += ProductDetails("premium", listOf(
                SubscriptionOfferDetails("monthly", "m-token", "€2"), SubscriptionOfferDetails("yearly", "y-token", "€20")))
            ScreenSupport.click(activity, "Check again")
            waitFor(activity) {
                val texts = ScreenSupport.texts(activity)
                assertTrue(texts.toString(), texts.indexOf("Yearly") in 0 until texts.indexOf("Monthly"))
            }
            assertFalse(Premium.state.value.isActiveNow())

            // A purchase ends unpaid. The store sells nothing more, so the refresh that follows ends on "No store purchases".
            BillingClient.catalogue.clear()
            ScreenSupport.click(activity, "Yearly")
            waitFor(activity) { check("No store purchases" in ScreenSupport.texts(activity)) }
            assertFalse(Premium.state.value.isActiveNow())
        } finally {
            service.destroy()
            server.stop()
        }
    }
}
