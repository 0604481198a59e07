package com.telvovia.castreceiver.core.mdns

import android.content.Context
import com.telvovia.castreceiver.core.cast.CastSessionManager
import com.telvovia.castreceiver.data.ReceiverPreferences

/**
 * Advertises the Cast receiver via mDNS, delegating to [RawMdnsServer].
 */
class MdnsAdvertiser(
    context: Context,
    port: Int = 8009,
    sessionManager: CastSessionManager,
    prefs: ReceiverPreferences
) {
    /**
     * Toggle 'cast' advertisement.
     */
    var advertiseCast: Boolean
        get() = rawServer.advertiseCast
        set(value) {
            rawServer.advertiseCast = value
        }

    /**
     * One server per advertiser; advertiseCast above keeps no state of its own and reads and
     * writes this server directly.
     */
    private val rawServer = RawMdnsServer(context, port, sessionManager, prefs)

    /**
     * Reflects the server's own running flag rather than tracking calls to register() and
     * unregister().
     */
    val isRegistered: Boolean get() = rawServer.isRunning

    /**
     * Starts as inactive with no current app unless told otherwise.
     */
    fun register(isActive: Boolean = false, currentApp: String = "") {
        rawServer.start(isActive, currentApp)
    }

    /** Passes the active state and current app on to the mDNS server */
    fun updateState(isActive: Boolean, currentApp: String = "") {
        rawServer.updateState(isActive, currentApp)
    }

    fun unregister() {
        rawServer.stop()
    }
}
