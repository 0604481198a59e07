/*
 * Turns Android share and view intents into one SharedPayloadItem and publishes it through a
 * StateFlow that other code observes. handleIntent picks a URI or text from the intent. Text and
 * web links go through parseTextPayload, which uses SmartUrlClassifier, and content or file URIs
 * go through parseUriPayload, which reads name and size from the ContentResolver. Only one item is
 * held: each accepted intent replaces it, an intent yielding nothing leaves it unchanged, and
 * dismiss sets it to null.
 */
package com.telvovia.castreceiver.core.share

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.OpenableColumns
import android.util.Log
import com.telvovia.castreceiver.core.sender.SmartContentType
import com.telvovia.castreceiver.core.sender.SmartUrlClassifier
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object SharePayloadHandler {
    private const val TAG = "SharePayloadHandler"

    private val _currentSharedItem = MutableStateFlow<SharedPayloadItem?>(null)
    val currentSharedItem: StateFlow<SharedPayloadItem?> = _currentSharedItem.asStateFlow()

    /**
     * Returns true only when a new item was published. Null intents, missing or other actions, and
     * intents with no usable URI or text return false.
     */
    fun handleIntent(intent: Intent?, context: Context): Boolean {
        if (intent == null) return false
        val action = intent.action ?: return false
        Log.d(TAG, "Ontvangen Intent action: $action, type: ${intent.type}")

        when (action) {
            Intent.ACTION_SEND -> {
                // Shared file, or text (e.g. web URLs or YouTube links)
                val extraText = intent.getStringExtra(Intent.EXTRA_TEXT)
                // A stream URI wins over EXTRA_TEXT, so a share carrying both a file and a caption
                // publishes the file. When the extra is absent, the first clipData item is tried.
                // From API 33 the typed getParcelableExtra overload is used.
                val streamUri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    intent.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)
                } else {
                    @Suppress("DEPRECATION")
                    intent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)
                } ?: intent.clipData?.getItemAt(0)?.uri

                if (streamUri != null) {
                    _currentSharedItem.value = parseUriPayload(streamUri, intent.type, context)
                    return true
                } else if (!extraText.isNullOrBlank()) {
                    _currentSharedItem.value = parseTextPayload(extraText)
                    return true
                }
            }
            Intent.ACTION_SEND_MULTIPLE -> {
                // Only the first URI is kept; the rest of a multi-file share is dropped, and
                // clipData is not consulted here.
                val streamUris = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri::class.java)
                } else {
                    @Suppress("DEPRECATION")
                    intent.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM)
                }
                val firstUri = streamUris?.firstOrNull()
                if (firstUri != null) {
                    _currentSharedItem.value = parseUriPayload(firstUri, intent.type, context)
                    return true
                }
            }
            Intent.ACTION_VIEW -> {
                val viewUri = intent.data
                if (viewUri != null) {
                    // Check if it is an http link being opened by other apps
                    if (viewUri.scheme == "http" || viewUri.scheme == "https" || viewUri.scheme == "rtsp") {
                        // The scheme comparison is case-sensitive. Schemes other than these three,
                        // such as content or file, take the URI branch below.
                        _currentSharedItem.value = parseTextPayload(viewUri.toString())
                        return true
                    } else {
                        _currentSharedItem.value = parseUriPayload(viewUri, intent.type, context)
                        return true
                    }
                }
            }
        }
        return false
    }

    private fun parseTextPayload(text: String): SharedPayloadItem {
        // Find standard http/https link in text
        val httpRegex = Regex("https?://[^\\s]+", RegexOption.IGNORE_CASE)
        val match = httpRegex.find(text.trim())
        val extractedUrl = match?.value ?: text.trim()

        val classification = SmartUrlClassifier.classify(extractedUrl)
        val needsServer = classification.type == SmartContentType.PRESENTATION
        // YouTube links count as web pages. Because presentations also set isWebUrl, exactly one of
        // isMedia and isWebUrl is true for any text payload.
        val isWebPage = classification.type == SmartContentType.WEBSITE || classification.type == SmartContentType.YOUTUBE

        return SharedPayloadItem(
            streamableUrl = extractedUrl,
            mimeType = classification.mimeType,
            displayName = classification.suggestedTitle,
            isPresentation = needsServer,
            isMedia = !needsServer && !isWebPage,
            isWebUrl = isWebPage || needsServer,
            rawText = extractedUrl
        )
    }

    private fun parseUriPayload(uri: Uri, intentMimeType: String?, context: Context): SharedPayloadItem {
        var displayName = uri.lastPathSegment ?: "Gedeeld mediabestand"
        val resolvedMime = intentMimeType ?: context.contentResolver.getType(uri) ?: "application/octet-stream"
        var size = 0L

        try {
            // use closes the cursor even when reading a column throws.
            context.contentResolver.query(uri, null, null, null, null)?.use { cursor ->
                val nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                val sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE)

                if (cursor.moveToFirst()) {
                    if (nameIndex >= 0) {
                        // A null DISPLAY_NAME keeps the earlier name.
                        displayName = cursor.getString(nameIndex) ?: displayName
                    }
                    if (sizeIndex >= 0) {
                        size = cursor.getLong(sizeIndex)
                    }
                }
            }
        } catch (e: Exception) {
            Log.w(TAG, "Kon bestandsdetails niet opvragen via ContentResolver: ${e.message}")
        }

        val lowerDisplay = displayName.lowercase()
        // The MIME and name checks are independent, so needsServer and isMedia can both be true.
        // URI payloads never set isWebUrl.
        val needsServer = resolvedMime.contains("presentation") ||
                resolvedMime.contains("powerpoint") ||
                resolvedMime.contains("pdf") ||
                lowerDisplay.endsWith(".pdf") ||
                lowerDisplay.endsWith(".ppt") ||
                lowerDisplay.endsWith(".pptx") ||
                lowerDisplay.endsWith(".odp")

        val isMedia = resolvedMime.startsWith("video/") ||
                resolvedMime.startsWith("audio/") ||
                resolvedMime.startsWith("image/") ||
                lowerDisplay.endsWith(".mp4") ||
                lowerDisplay.endsWith(".mkv") ||
                lowerDisplay.endsWith(".mp3") ||
                lowerDisplay.endsWith(".flac") ||
                lowerDisplay.endsWith(".jpg") ||
                lowerDisplay.endsWith(".png")

        return SharedPayloadItem(
            mimeType = resolvedMime,
            displayName = displayName,
            fileSize = size,
            fileUri = uri,
            isPresentation = needsServer,
            isMedia = isMedia,
            isWebUrl = false
        )
    }

    /**
     * Observers see null until handleIntent accepts another intent.
     */
    fun dismiss() {
        _currentSharedItem.value = null
    }
}
