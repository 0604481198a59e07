package com.telvovia.castreceiver.ui

import androidx.compose.ui.graphics.vector.ImageVector

/** Stream de prueba predefinido. */
private data class TestStreamPreset(
    val title: Int,
    val description: Int,
    val url: String,
    val durationText: String,
    val icon: ImageVector,
)
