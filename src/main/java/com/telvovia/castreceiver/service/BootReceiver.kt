package com.telvovia.castreceiver.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import com.telvovia.castreceiver.CastReceiverApp

/** Starts receiving after the device boots when the autostart setting is on. */
class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action == Intent.ACTION_BOOT_COMPLETED && CastReceiverApp.instance.preferences.autoStart) {
            CastReceiverService.start(context)
        }
    }
}
