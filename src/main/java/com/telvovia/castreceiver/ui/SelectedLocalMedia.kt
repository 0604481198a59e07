package com.telvovia.castreceiver.ui

import android.net.Uri

/** Archivo local elegido y la URL local desde la que se sirve. */
data class SelectedLocalMedia(
    val uri: Uri,
    val name: String,
    val sizeBytes: Long,
    val mimeType: String,
    val localStreamUrl: String,
)
