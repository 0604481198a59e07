package com.telvovia.castreceiver.core.gms

/**
 * Soorten GMS-providers.
 */
enum class GmsProvider {
    /**
     * Variants name the usable services implementation; NONE when neither exists.
     */
    OFFICIAL_GOOGLE,     // Google Play Services van Google
    MICROG_GMSCORE,      // microG
    NONE                 // Geen bruikbare GMS
}
