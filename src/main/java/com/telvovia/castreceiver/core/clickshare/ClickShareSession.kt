/*
 * Immutable record of one paired client, stamped with its creation time in milliseconds.
 */
package com.telvovia.castreceiver.core.clickshare

data class ClickShareSession(
    val sessionId: String,
    val clientIp: String,
    val clientName: String = "ClickShare Client",
    val isSharing: Boolean = false,
    val connectedAt: Long = System.currentTimeMillis()
)
