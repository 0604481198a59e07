package com.telvovia.castreceiver.core.cast

import android.util.Log

/** The receivers' shared session: its log, written from any thread. */
class CastSessionManager {

    fun log(msg: String) {
        Log.i(TAG, msg)
    }

    private companion object {
        const val TAG = "CastSession"
    }
}
