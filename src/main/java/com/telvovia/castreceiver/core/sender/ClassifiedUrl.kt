package com.telvovia.castreceiver.core.sender

/**
 * Een gedetecteerde, geclassificeerde URL.
 */
data class ClassifiedUrl(
  val originalUrl: String,
  val type: SmartContentType,
  val mimeType: String,
  val isLive: Boolean,
  val suggestedTitle: String,
  val youtubeVideoId: String? = null
)
