package com.telvovia.castreceiver.core.sender

import android.net.Uri

/**
 * Data class voor de geregistreerde lokale media bronnen.
 */
data class LocalSharedMedia(
    val id: String,
    val uri: Uri,
    val mimeType: String,
    val title: String,
    val size: Long
)
