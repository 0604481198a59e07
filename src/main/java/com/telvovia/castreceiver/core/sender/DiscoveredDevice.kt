package com.telvovia.castreceiver.core.sender

/**
 * Representeert een casting target (TV/loudspeaker) dat via DLNA of Chromecast gevonden is.
 */
data class DiscoveredDevice(
    val id: String,                          // Uniek device ID
    val name: String,                        // Naam van het apparaat (bijv. "Woonkamer TV")
    val ip: String,                          // Lokaal IP adres
    val port: Int,                           // Poortnummer
    val protocol: SenderProtocol,            // Gebruikt protocol
    val model: String = "",                  // Optionele fabrikant/model info
    val locationUrl: String = "",            // DLNA Descriptie-XML URL
    val lastSeenTimestamp: Long = System.currentTimeMillis() // Laatste keer dat hij gezien is
)
