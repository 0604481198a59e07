package com.telvovia.castreceiver.core.cast.streaming

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Houdt de actieve spiegelsessie bij, zodat andere delen van de app die kunnen
 * bereiken of afsluiten.
 */
object MirrorSession {
    private val _active = MutableStateFlow(false)
    val active: StateFlow<Boolean> = _active.asStateFlow()

    @Volatile var receiver: CastStreamingReceiver? = null
        private set

    fun begin(receiver: CastStreamingReceiver) {
        // Starting a new session stops any receiver still registered.
        this.receiver?.stop()
        this.receiver = receiver
        _active.value = true
    }

    fun ended(receiver: CastStreamingReceiver) {
        // Only the current receiver can clear the state, so a late end from a replaced one leaves
        // the new session active.
        if (this.receiver === receiver) { this.receiver = null; _active.value = false }
    }

    fun stop() { receiver?.stop() }
}
