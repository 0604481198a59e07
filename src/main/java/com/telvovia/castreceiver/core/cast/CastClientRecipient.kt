package com.telvovia.castreceiver.core.cast

/**
 * A connected client that the session layer can identify and send messages to.
 */
interface CastClientRecipient {
    val clientIp: String
    val connectionId: String
    fun send(message: CastMessage)
}
