package com.telvovia.castreceiver.core.gms

/**
 * Uitgebreide statusinformatie van de lokale Google Play Services of microG backend.
 */
data class MicroGStatus(
    val provider: GmsProvider,
    val packageName: String?,
    val versionName: String?,
    val versionCode: Long,
    val isMicroG: Boolean,
    val hasCxlessCastSupport: Boolean,
    val description: String,
    val recommendation: String
)
