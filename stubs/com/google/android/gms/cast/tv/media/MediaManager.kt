// Stand-in for the Google Cast TV receiver SDK (not served by any registry): only the members this app calls.
// With no Cast service on the device nothing calls in; GmsCastManager starts it only where Play services are present.
package com.google.android.gms.cast.tv.media

import android.support.v4.media.session.MediaSessionCompat
import com.google.android.gms.cast.MediaLoadRequestData
import com.google.android.gms.cast.RequestData
import com.google.android.gms.tasks.Task

/** Hands media commands from senders to the app's callbacks. */
class MediaManager {
    private var loadCallback: MediaLoadCommandCallback? = null
    private var commandCallback: MediaCommandCallback? = null
    private var sessionToken: MediaSessionCompat.Token? = null
    private var loadedData: MediaLoadRequestData? = null

    fun setSessionCompatToken(token: MediaSessionCompat.Token?) { sessionToken = token }
    fun setMediaLoadCommandCallback(callback: MediaLoadCommandCallback?) { loadCallback = callback }
    fun setMediaCommandCallback(callback: MediaCommandCallback?) { commandCallback = callback }
    fun setDataFromLoad(data: MediaLoadRequestData) { loadedData = data }

    /** No sender is connected through this stand-in, so there is no one to tell. */
    fun broadcastMediaStatus() {}
}

/** LOAD requests. */
abstract class MediaLoadCommandCallback {
    abstract fun onLoad(senderId: String?, loadRequestData: MediaLoadRequestData): Task<MediaLoadRequestData>
}

/** PLAY, PAUSE, STOP and SEEK requests. */
abstract class MediaCommandCallback {
    abstract fun onPlay(senderId: String?, requestData: RequestData): Task<Void>
    abstract fun onPause(senderId: String?, requestData: RequestData): Task<Void>
    abstract fun onStop(senderId: String?, requestData: RequestData): Task<Void>
    abstract fun onSeek(senderId: String?, seekRequestData: SeekRequestData): Task<Void>
}

/** A SEEK request: the position in ms, when given. */
class SeekRequestData(val currentTime: Long?) : RequestData()
