/*
 * Maps a pasted or shared link to a content category, MIME type, live flag and display title,
 * running one ordered chain of tests in classify and returning at the first hit. YouTube links are
 * matched by pattern on the whole URL and streaming protocols by scheme. Files are matched by the
 * extension of the path once query and fragment are removed, and radio and online presentation
 * hosts by substrings anywhere in the URL. Titles come from extractTitleFromUrl for file-like
 * links and from tryExtractHost for plain web pages, each with a fixed fallback label. The order
 * of the tests decides overlapping cases, so moving a block changes results.
 */
package com.telvovia.castreceiver.core.sender

import java.net.URI
import java.net.URLDecoder

object SmartUrlClassifier {

    // YouTube link regex matching standard, shortened, embed, m and live url formats
    private val YOUTUBE_REGEX = Regex("(?:https?:\\/\\/)?(?:www\\.|m\\.)?(?:youtu\\.be\\/|youtube\\.com\\/(?:embed\\/|v\\/|watch\\?v=|watch\\?.+&v=|live\\/))([a-zA-Z0-9_-]{11})", RegexOption.IGNORE_CASE)

    fun classify(rawUrl: String): ClassifiedUrl {
        val url = rawUrl.trim()
        // Extension checks use this trimmed, lowercased form without query or fragment, so
        // "/Clip.MP4?t=5" still ends with ".mp4". The substring checks below read the full url
        // instead, query included.
        val lowerUrl = url.substringBefore('?').substringBefore('#').lowercase()

        // 1. YouTube Video / Live YouTube
        val youtubeMatch = YOUTUBE_REGEX.find(url)
        if (youtubeMatch != null) {
            val videoId = youtubeMatch.groupValues[1]
            // Live only when "/live/" appears anywhere in the URL, as in the youtube.com/live/
            // form.
            val isLive = url.contains("/live/", ignoreCase = true)
            return ClassifiedUrl(
                originalUrl = url,
                type = SmartContentType.YOUTUBE,
                mimeType = "video/youtube",
                isLive = isLive,
                suggestedTitle = "YouTube Video ($videoId)",
                youtubeVideoId = videoId
            )
        }

        // 2. Livestream Protocol Headers
        if (url.startsWith("rtsp://", ignoreCase = true) ||
            url.startsWith("rtp://", ignoreCase = true) ||
            url.startsWith("udp://", ignoreCase = true)) {
            val protocol = url.substringBefore(':').uppercase()
            return ClassifiedUrl(
                originalUrl = url,
                type = SmartContentType.LIVE_STREAM,
                mimeType = "video/mp2t",
                isLive = true,
                suggestedTitle = "Live Stream ($protocol)"
            )
        }

        // 3. Native Adaptive Streaming Protocols
        if (lowerUrl.endsWith(".m3u8")) {
            return ClassifiedUrl(
                originalUrl = url,
                type = SmartContentType.LIVE_STREAM,
                mimeType = "application/x-mpegURL",
                isLive = true,
                suggestedTitle = extractTitleFromUrl(url, "HLS Live Stream")
            )
        }
        if (lowerUrl.endsWith(".mpd")) {
            return ClassifiedUrl(
                originalUrl = url,
                type = SmartContentType.LIVE_STREAM,
                mimeType = "application/dash+xml",
                isLive = true,
                suggestedTitle = extractTitleFromUrl(url, "MPEG-DASH Stream")
            )
        }
        // Any path ending in .ts is reported as a live stream, the same as the HLS and DASH
        // branches.
        if (lowerUrl.endsWith(".ts")) {
            return ClassifiedUrl(
                originalUrl = url,
                type = SmartContentType.LIVE_STREAM,
                mimeType = "video/mp2t",
                isLive = true,
                suggestedTitle = extractTitleFromUrl(url, "MPEG-TS Live Stream")
            )
        }

        // 4. Audio Streams (Radio / Live Voice / Music)
        if (lowerUrl.endsWith(".mp3")) {
            val isRadioStream = url.contains("live", ignoreCase = true) ||
                                url.contains("stream", ignoreCase = true) ||
                                url.contains("radio", ignoreCase = true) ||
                                url.contains("icecast", ignoreCase = true)
            return ClassifiedUrl(
                originalUrl = url,
                type = SmartContentType.AUDIO,
                mimeType = "audio/mpeg",
                isLive = isRadioStream,
                suggestedTitle = extractTitleFromUrl(url, if (isRadioStream) "Live Radio MP3" else "MP3 Audio")
            )
        }
        if (lowerUrl.endsWith(".aac") || lowerUrl.endsWith(".m4a")) {
            return ClassifiedUrl(
                originalUrl = url,
                type = SmartContentType.AUDIO,
                mimeType = "audio/mp4",
                isLive = false,
                suggestedTitle = extractTitleFromUrl(url, "AAC Audio")
            )
        }
        if (lowerUrl.endsWith(".flac")) {
            return ClassifiedUrl(
                originalUrl = url,
                type = SmartContentType.AUDIO,
                mimeType = "audio/flac",
                isLive = false,
                suggestedTitle = extractTitleFromUrl(url, "FLAC Audio")
            )
        }
        if (lowerUrl.endsWith(".ogg") || lowerUrl.endsWith(".opus")) {
            return ClassifiedUrl(
                originalUrl = url,
                type = SmartContentType.AUDIO,
                mimeType = "audio/ogg",
                isLive = false,
                suggestedTitle = extractTitleFromUrl(url, "OGG Audio")
            )
        }
        if (lowerUrl.endsWith(".wav")) {
            return ClassifiedUrl(
                originalUrl = url,
                type = SmartContentType.AUDIO,
                mimeType = "audio/wav",
                isLive = false,
                suggestedTitle = extractTitleFromUrl(url, "WAV Audio")
            )
        }
        // Catch generic radio keywords or ICEcast servers
        if (url.contains("icecast", ignoreCase = true) ||
            url.contains("shoutcast", ignoreCase = true) ||
            url.contains("/radio", ignoreCase = true) ||
            url.contains("stream.qmusic", ignoreCase = true) ||
            (url.contains("stream.", ignoreCase = true) && !lowerUrl.endsWith(".mp4"))) {
            return ClassifiedUrl(
                originalUrl = url,
                type = SmartContentType.AUDIO,
                mimeType = "audio/mpeg",
                isLive = true,
                suggestedTitle = extractTitleFromUrl(url, "Online Radio Stream")
            )
        }

        // 5. Standard Video Files & Open Formats
        if (lowerUrl.endsWith(".mp4")) {
            // A .mp4 reaches this branch unless its URL contains icecast, shoutcast, /radio or
            // stream.qmusic, which the radio check tests without the .mp4 exclusion.
            return ClassifiedUrl(
                originalUrl = url,
                type = SmartContentType.VIDEO,
                mimeType = "video/mp4",
                isLive = false,
                suggestedTitle = extractTitleFromUrl(url, "MP4 Video")
            )
        }
        if (lowerUrl.endsWith(".webm")) {
            return ClassifiedUrl(
                originalUrl = url,
                type = SmartContentType.VIDEO,
                mimeType = "video/webm",
                isLive = false,
                suggestedTitle = extractTitleFromUrl(url, "WebM Video")
            )
        }
        if (lowerUrl.endsWith(".mkv")) {
            return ClassifiedUrl(
                originalUrl = url,
                type = SmartContentType.VIDEO,
                mimeType = "video/x-matroska",
                isLive = false,
                suggestedTitle = extractTitleFromUrl(url, "MKV Video")
            )
        }

        // 6. Image Formats
        if (lowerUrl.endsWith(".jpg") || lowerUrl.endsWith(".jpeg")) {
            return ClassifiedUrl(
                originalUrl = url,
                type = SmartContentType.IMAGE,
                mimeType = "image/jpeg",
                isLive = false,
                suggestedTitle = extractTitleFromUrl(url, "JPEG Image")
            )
        }
        if (lowerUrl.endsWith(".png")) {
            return ClassifiedUrl(
                originalUrl = url,
                type = SmartContentType.IMAGE,
                mimeType = "image/png",
                isLive = false,
                suggestedTitle = extractTitleFromUrl(url, "PNG Image")
            )
        }
        if (lowerUrl.endsWith(".webp")) {
            return ClassifiedUrl(
                originalUrl = url,
                type = SmartContentType.IMAGE,
                mimeType = "image/webp",
                isLive = false,
                suggestedTitle = extractTitleFromUrl(url, "WebP Image")
            )
        }
        if (lowerUrl.endsWith(".gif")) {
            return ClassifiedUrl(
                originalUrl = url,
                type = SmartContentType.IMAGE,
                mimeType = "image/gif",
                isLive = false,
                suggestedTitle = extractTitleFromUrl(url, "GIF Image")
            )
        }

        // 7. Office Presentations / PDF Docs
        if (lowerUrl.endsWith(".pdf")) {
            return ClassifiedUrl(
                originalUrl = url,
                type = SmartContentType.PRESENTATION,
                mimeType = "application/pdf",
                isLive = false,
                suggestedTitle = extractTitleFromUrl(url, "PDF Presentatie / Document")
            )
        }
        // All four PowerPoint extensions, legacy .ppt and .pps included, report the same OpenXML
        // presentation MIME type.
        if (lowerUrl.endsWith(".pptx") || lowerUrl.endsWith(".ppt") || lowerUrl.endsWith(".pps") || lowerUrl.endsWith(".ppsx")) {
            return ClassifiedUrl(
                originalUrl = url,
                type = SmartContentType.PRESENTATION,
                mimeType = "application/vnd.openxmlformats-officedocument.presentationml.presentation",
                isLive = false,
                suggestedTitle = extractTitleFromUrl(url, "PowerPoint Presentatie")
            )
        }
        if (lowerUrl.endsWith(".odp")) {
            return ClassifiedUrl(
                originalUrl = url,
                type = SmartContentType.PRESENTATION,
                mimeType = "application/vnd.oasis.opendocument.presentation",
                isLive = false,
                suggestedTitle = extractTitleFromUrl(url, "OpenDocument Presentatie")
            )
        }
        // Online slide services match by substring anywhere in the URL and get a fixed title
        // rather than one taken from the path.
        if (url.contains("docs.google.com/presentation", ignoreCase = true) ||
            url.contains("slides.google.com", ignoreCase = true) ||
            url.contains("office.live.com", ignoreCase = true) ||
            url.contains("canva.com/design", ignoreCase = true)) {
            return ClassifiedUrl(
                originalUrl = url,
                type = SmartContentType.PRESENTATION,
                mimeType = "text/html",
                isLive = false,
                suggestedTitle = "Online Presentatie (Dia's)"
            )
        }

        // 8. Fallback Detection based on general form
        if (url.startsWith("http://", ignoreCase = true) || url.startsWith("https://", ignoreCase = true)) {
            // If no standard video extension, assume standard WebPage
            return ClassifiedUrl(
                originalUrl = url,
                type = SmartContentType.WEBSITE,
                mimeType = "text/html",
                isLive = false,
                suggestedTitle = tryExtractHost(url)
            )
        }

        // Generic video/media fallback (e.g. user pasted custom local ip)
        return ClassifiedUrl(
            originalUrl = url,
            type = SmartContentType.VIDEO,
            mimeType = "video/mp4",
            isLive = false,
            suggestedTitle = "Mediastream"
        )
    }

    private fun extractTitleFromUrl(url: String, fallback: String): String {
        return try {
            val cleanPath = url.substringBefore('?').substringBefore('#')
            val filename = cleanPath.substringAfterLast('/')
            if (filename.isNotBlank() && filename.length > 2) {
                // Decoding also turns '+' into a space. Malformed escapes such as "%zz" throw, and
                // the catch below returns the fallback.
                URLDecoder.decode(filename, "UTF-8")
                    .replace('-', ' ')
                    .replace('_', ' ')
                    .replaceFirstChar { if (it.isLowerCase()) it.titlecase() else it.toString() }
            } else {
                fallback
            }
        } catch (_: Exception) {
            fallback
        }
    }

    private fun tryExtractHost(url: String): String {
        return try {
            val uri = URI(url)
            val host = uri.host
            if (host.isNullOrBlank()) {
                "Website Link"
            } else {
                host.removePrefix("www.")
            }
        } catch (_: Exception) {
            "Website Link"
        }
    }
}
