/*
 * Application subclass that, when the process starts, publishes itself as a process-wide instance
 * and builds the preferences store, the player manager and the Premium setup that other code
 * reaches through it. The str helper formats string resources in the locale chosen for the app, so
 * it relies on onCreate having set instance before any call.
 */
package com.telvovia.castreceiver

import android.app.Application
import android.content.Context
import android.content.res.Configuration

import androidx.appcompat.app.AppCompatDelegate

import com.telvovia.castreceiver.data.ReceiverPreferences
import com.telvovia.castreceiver.player.CastPlayerManager
import com.telvovia.castreceiver.premium.Premium

class CastReceiverApp : Application() {

    lateinit var preferences: ReceiverPreferences
        private set

    lateinit var playerManager: CastPlayerManager
        private set

    override fun onCreate() {
        super.onCreate()
        // Set before the other fields, so code run from the constructors below can already read
        // instance.
        instance = this
        preferences   = ReceiverPreferences(this)
        playerManager = CastPlayerManager.getInstance(this)
        Premium.init(this)
    }

    companion object {
        lateinit var instance: CastReceiverApp
            private set

        /**
         * Returns a localized string using the per-app locale configured via
         * AppCompatDelegate.setApplicationLocales().
         */
        fun str(id: Int, vararg args: Any): String {
            val locales = AppCompatDelegate.getApplicationLocales()
            // An empty list means no app-specific locale was chosen, so the application's own
            // context with the system locale is used.
            val ctx: Context = if (locales.isEmpty) {
                instance
            } else {
                // Copies the current configuration so that only the locale changes and the other
                // settings stay as they are.
                val config = Configuration(instance.resources.configuration)
                config.setLocale(locales[0])
                instance.createConfigurationContext(config)
            }
            return ctx.getString(id, *args)
        }
    }
}
