package com.telvovia.castreceiver.core.drm

import android.media.MediaDrm
import android.util.Log

import androidx.media3.common.C
import androidx.media3.common.MediaItem

import java.util.Locale

/**
 * Utility object for DRM (Digital Rights Management) operations.
 *
 * Provides helper methods to create DRM configurations
 * and check Widevine and ClearKey support.
 */
object DrmHelper {

    private const val TAG = "DrmHelper"

    /**
     * Result of DRM capability check.
     */
    data class DrmStatus(
        val isWidevineSupported: Boolean,
        val securityLevel: String,
        val vendor: String,
        val version: String,
        val isClearKeySupported: Boolean
    )

    /**
     * Check DRM capabilities of the current device.
     */
    fun getDrmStatus(): DrmStatus {
        /**
         * These defaults are returned unchanged for any value whose check fails, so the result is
         * always complete.
         */
        var isWidevine = false
        var securityLevel = "Niet beschikbaar"
        var vendor = "Google"
        var version = ""
        var isClearKey = false

        try {
            isWidevine = MediaDrm.isCryptoSchemeSupported(C.WIDEVINE_UUID)
            if (isWidevine) {
                val drm = MediaDrm(C.WIDEVINE_UUID)
                try {
                    // A missing or unreadable security level is reported as "L3".
                    securityLevel = try {
                        drm.getPropertyString("securityLevel") ?: "L3"
                    } catch (_: Exception) {
                        "L3"
                    }
                    try {
                        vendor = drm.getPropertyString(
                            MediaDrm.PROPERTY_VENDOR
                        ) ?: "Google"
                    } catch (_: Exception) {}
                    try {
                        version = drm.getPropertyString(
                            MediaDrm.PROPERTY_VERSION
                        ) ?: ""
                    } catch (_: Exception) {}
                } finally {
                    // Release runs even if a property read throws; its own failure is swallowed so
                    // values already read are still returned.
                    try {
                        drm.release()
                    } catch (_: Exception) {}
                }
            }
        } catch (e: Exception) {
            Log.w(TAG, "Error checking Widevine DRM status", e)
        }

        /**
         * Checked separately so a Widevine failure cannot hide ClearKey support.
         */
        try {
            isClearKey = MediaDrm.isCryptoSchemeSupported(C.CLEARKEY_UUID)
        } catch (_: Exception) {}

        return DrmStatus(
            isWidevineSupported = isWidevine,
            securityLevel = securityLevel,
            vendor = vendor,
            version = version,
            isClearKeySupported = isClearKey
        )
    }

    /**
     * Create a DRM configuration for the given DRM scheme and license URL.
     *
     * @param scheme DRM scheme (e.g., "widevine", "playready", "clearkey")
     * @param licenseUrl URL of the DRM license server
     * @param headers Optional HTTP headers for the license request
     */
    fun createDrmConfiguration(
        scheme: String? = null,
        licenseUrl: String? = null,
        headers: Map<String, String>? = null
    ): MediaItem.DrmConfiguration? {
        // Lowercasing and trimming lets " Widevine " match; a null scheme stays null and falls
        // through to the default.
        val drmScheme = scheme?.lowercase(Locale.ROOT)?.trim()

        // Null, blank or unrecognised schemes all resolve to Widevine, never to an error.
        val schemeUuid = when (drmScheme) {
            "widevine" -> C.WIDEVINE_UUID
            "playready" -> C.PLAYREADY_UUID
            "clearkey" -> C.CLEARKEY_UUID
            else -> C.WIDEVINE_UUID // Default to Widevine
        }

        // Callers must handle null: no configuration is built for a scheme the device lacks.
        if (!MediaDrm.isCryptoSchemeSupported(schemeUuid)) {
            Log.w(TAG, "Crypto scheme $schemeUuid is not supported on this device")
            return null
        }

        return MediaItem.DrmConfiguration.Builder(schemeUuid).apply {
            if (licenseUrl != null) {
                setLicenseUri(licenseUrl)
            }
            if (headers != null) {
                setLicenseRequestHeaders(headers)
            }
            setMultiSession(true)
        }.build()
    }
}
