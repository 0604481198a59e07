package com.telvovia.castreceiver.premium

/** Cached entitlement. */
data class PremiumState(
    val active: Boolean = false,
    val source: String? = null,
    val plan: String? = null,
    val expiresAt: Long? = null, // epoch millis
) {
    /** True when active and not past [expiresAt]. */
    fun isActiveNow(): Boolean = active && (expiresAt == null || expiresAt > System.currentTimeMillis())
}
