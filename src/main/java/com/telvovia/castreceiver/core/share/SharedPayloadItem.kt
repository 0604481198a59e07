/*
 * Immutable record of one shared item, holding optional text and an optional file URI together
 * with their type, name, size and classification flags.
 */
package com.telvovia.castreceiver.core.share

import android.net.Uri

import java.util.UUID

/**
 * Each instance gets a random UUID id and its creation time unless the caller supplies them.
 */
data class SharedPayloadItem(
    val id: String = UUID.randomUUID().toString(),
    val rawText: String? = null, // Shared text, if any
    val fileUri: Uri? = null,    // Shared file, if any
    val mimeType: String = "",
    val displayName: String = "",
    val fileSize: Long = 0L,
    val isPresentation: Boolean = false,
    val isMedia: Boolean = false,
    val isWebUrl: Boolean = false,
    val streamableUrl: String? = null,
    val timestamp: Long = System.currentTimeMillis()
)
