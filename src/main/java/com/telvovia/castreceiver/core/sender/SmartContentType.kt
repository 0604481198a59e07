/*
 * Pairs each recognized content kind with a string resource for its label and a badge colour given
 * as a fully opaque ARGB value.
 */
package com.telvovia.castreceiver.core.sender

import androidx.annotation.StringRes
import com.telvovia.castreceiver.R

/**
 * Herkenbaar inhoudstype voor smart weergave.
 */
enum class SmartContentType(
    @StringRes val labelRes: Int,
    val badgeColorHex: Long
) {
    /**
     * Colours are Long because literals such as 0xFFEF4444 exceed the Int range.
     */
    LIVE_STREAM(R.string.content_type_live, 0xFFEF4444),
    VIDEO(R.string.content_type_video, 0xFF3B82F6),
    AUDIO(R.string.content_type_audio, 0xFF10B981),
    PRESENTATION(R.string.content_type_presentation, 0xFFF97316),
    WEBSITE(R.string.content_type_website, 0xFF8B5CF6),
    YOUTUBE(R.string.content_type_youtube, 0xFFFF0000),
    IMAGE(R.string.content_type_image, 0xFFF59E0B)
}
