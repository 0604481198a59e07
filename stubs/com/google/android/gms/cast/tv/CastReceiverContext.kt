// Stand-in for the Google Cast TV receiver SDK (not served by any registry): only the members this app calls.
// With no Cast service on the device nothing calls in; GmsCastManager starts it only where Play services are present.
package com.google.android.gms.cast.tv

import android.content.Context
import com.google.android.gms.cast.tv.media.MediaManager

/** The receiver's entry point: one per process, created by [initInstance]. */
class CastReceiverContext private constructor(val context: Context) {

    val mediaManager = MediaManager()
    private val callbacks = ArrayList<EventCallback>()

    fun registerEventCallback(callback: EventCallback) { callbacks += callback }
    fun unregisterEventCallback(callback: EventCallback) { callbacks -= callback }

    /** Without the device's Cast service there is nothing to connect to. */
    fun start() {}

    fun stop() { callbacks.forEach { it.onStopApplication() } }

    /** Sender connections and the end of the receiver application. */
    abstract class EventCallback {
        open fun onSenderConnected(senderInfo: SenderInfo) {}
        open fun onSenderDisconnected(eventInfo: SenderDisconnectedEventInfo) {}
        open fun onStopApplication() {}
    }

    companion object {
        private var instance: CastReceiverContext? = null

        fun initInstance(context: Context) {
            if (instance == null) instance = CastReceiverContext(context)
        }

        fun getInstance(): CastReceiverContext = checkNotNull(instance) { "initInstance() was not called" }
    }
}

/** A connected sender. */
class SenderInfo(val senderId: String)

/** Why a sender left. */
class SenderDisconnectedEventInfo(val senderInfo: SenderInfo?, val disconnectReason: Int)

/** The receiver's options, built from the app's [ReceiverOptionsProvider]. */
class CastReceiverOptions private constructor(val statusText: String?) {
    class Builder(@Suppress("UNUSED_PARAMETER") context: Context) {
        private var statusText: String? = null
        fun setStatusText(text: String) = apply { statusText = text }
        fun build() = CastReceiverOptions(statusText)
    }
}

/** Named in the manifest; the Cast service asks it for the options. */
interface ReceiverOptionsProvider {
    fun getOptions(context: Context): CastReceiverOptions
}
