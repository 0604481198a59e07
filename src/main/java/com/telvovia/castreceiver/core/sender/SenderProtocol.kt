package com.telvovia.castreceiver.core.sender

/**
 * SenderProtocols – ondersteunde zendprotocollen.
 *
 * Elk protocol vertegenwoordigt een manier waarop content naar een externe
 * weergave-bestemming wordt gestreamd of geprojecteerd.
 */
enum class SenderProtocol(val displayName: String, val badge: String) {
    /**
     * Declaration order sets ordinal and values() order. displayName is the long label, and badge
     * is the short tag.
     */
    GOOGLE_CAST("Google Cast (Chromecast)", "Cast"),
    AIRPLAY("Apple AirPlay", "AirPlay"),
    DLNA("DLNA / UPnP Smart TV", "DLNA"),
    MIRACAST("Miracast (Wi-Fi Display)", "Miracast"),
    WIDI("Intel WiDi / MS-MICE", "WiDi"),
    CLICKSHARE("Barco ClickShare", "ClickShare"),
    POWERPOINT_SLIDES("PowerPoint & Presentaties", "Slides"),
    FCAST("FCast (Grayjay / Open Source)", "FCast"),
    OPEN_SCREEN("Open Screen Protocol", "OpenScreen")
}
