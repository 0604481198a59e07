/*
 * Holds one media item's type, display metadata, stream settings and optional DRM settings as one
 * value; every field except contentId has a default.
 */
package com.telvovia.castreceiver.player

import java.io.Serializable

/**
 * Java serialization writes the whole object, so any drmHeaders map passed in must itself be
 * serializable.
 */
data class CastMediaItem(
    val contentId: String,
    val contentType: String = "video/mp4",
    val title: String = "Cast Media",
    val subtitle: String = "",
    val imageUrl: String? = null,
    val durationSec: Double = 0.0,
    val streamType: String = "BUFFERED",
    // DRM
    val drmScheme: String? = null,
    val drmLicenseUrl: String? = null,
    val drmHeaders: Map<String, String>? = null,
    val protocol: String = "Google Cast"
) : Serializable
