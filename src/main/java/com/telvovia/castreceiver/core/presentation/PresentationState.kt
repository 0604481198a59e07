/*
 * Immutable snapshot of a presentation's state. Every field has a default, so a no-argument
 * instance is the idle, non-presenting state with the pointer inactive.
 */
package com.telvovia.castreceiver.core.presentation

data class PresentationState(
    val title: String = "Geen actieve presentatie",
    val currentSlide: Int = 1,
    val totalSlides: Int = 1,
    val isPresenting: Boolean = false,
    val presenterName: String = "",
    val mode: String = "idle",
    val notes: String = "",
    val pointerX: Float = 0.5f,
    val pointerY: Float = 0.5f,
    val pointerActive: Boolean = false,
    val isBlackout: Boolean = false
)
