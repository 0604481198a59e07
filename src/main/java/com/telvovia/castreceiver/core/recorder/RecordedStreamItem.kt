/*
 * Holds one recorded file's metadata; id defaults to a random UUID string and recordedAt to the
 * creation time in epoch milliseconds.
 */
package com.telvovia.castreceiver.core.recorder

import java.io.File
import java.util.UUID

data class RecordedStreamItem(
    val id: String = UUID.randomUUID().toString(),
    val title: String,
    val protocol: String,
    val file: File,
    val sizeBytes: Long,
    val durationMs: Long,
    val recordedAt: Long = System.currentTimeMillis(),
    val mimeType: String
)
