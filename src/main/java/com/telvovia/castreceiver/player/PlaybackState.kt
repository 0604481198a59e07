package com.telvovia.castreceiver.player

/**
 * Enumeraties voor interne status van de mediaspeler:
 * IDLE -> Geen actieve weergave
 * BUFFERING -> Mediastream is aan het laden of buffer opbouwt
 * PLAYING -> Afspelen bezig
 * PAUSED -> Afspelen onderbroken
 */
enum class PlaybackState {
    /**
     * Ended, stopped and failed playback all map here; idleReason tells them apart.
     */
    IDLE,
    BUFFERING,
    PLAYING,
    PAUSED
}
