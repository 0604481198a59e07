// Stand-in for the Google Cast TV receiver SDK (not served by any registry): only the members this app calls.
// With no Cast service on the device nothing calls in; GmsCastManager starts it only where Play services are present.
package com.google.android.gms.cast

import com.google.android.gms.common.images.WebImage
import org.json.JSONObject

/** What a sender asks to play. */
class MediaInfo(
    val contentId: String?,
    val contentType: String? = null,
    val metadata: MediaMetadata? = null,
    val streamDuration: Long = -1L,
    val customData: JSONObject? = null,
)

/** Title, subtitle, artist and images of a [MediaInfo]. */
class MediaMetadata(private val values: Map<String, String> = emptyMap(), val images: List<WebImage> = emptyList()) {
    fun getString(key: String): String? = values[key]

    companion object {
        const val KEY_TITLE = "com.google.android.gms.cast.metadata.TITLE"
        const val KEY_SUBTITLE = "com.google.android.gms.cast.metadata.SUBTITLE"
        const val KEY_ARTIST = "com.google.android.gms.cast.metadata.ARTIST"
    }
}

/** A sender's request; [customData] travels with it. */
open class RequestData(val customData: JSONObject? = null)

/** A LOAD request. */
class MediaLoadRequestData(
    val mediaInfo: MediaInfo?,
    val autoplay: Boolean? = true,
    val currentTime: Long = 0L,
    customData: JSONObject? = null,
) : RequestData(customData)
