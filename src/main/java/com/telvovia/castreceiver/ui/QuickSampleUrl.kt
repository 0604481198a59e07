package com.telvovia.castreceiver.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

/** Un enlace de prueba. */
private data class QuickSampleUrl(
    val category: String,
    val title: Int,
    val description: Int,
    val url: String,
    val icon: ImageVector,
    val color: Color,
)
