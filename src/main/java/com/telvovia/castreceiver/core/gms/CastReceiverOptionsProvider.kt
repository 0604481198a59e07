package com.telvovia.castreceiver.core.gms

import android.content.Context

import com.google.android.gms.cast.tv.CastReceiverOptions
import com.google.android.gms.cast.tv.ReceiverOptionsProvider
import com.telvovia.castreceiver.CastReceiverApp
import com.telvovia.castreceiver.data.ReceiverPreferences

/**
 * Provides Cast Receiver configuration for Google Cast SDK.
 * Configures the device name shown to remote sender apps.
 */
class CastReceiverOptionsProvider : ReceiverOptionsProvider {

    override fun getOptions(context: Context): CastReceiverOptions {
        // Any failure reaching the app instance yields null, so options are still built with the
        // fallback name.
        val preferences: ReceiverPreferences? = try {
            CastReceiverApp.instance.preferences
        } catch (e: Exception) {
            null
        }
        // A null preference also falls back to this name, which becomes the status text.
        val deviceName = preferences?.deviceName ?: "Android Cast Receiver"

        return CastReceiverOptions.Builder(context)
            .setStatusText(deviceName)
            .build()
    }
}
