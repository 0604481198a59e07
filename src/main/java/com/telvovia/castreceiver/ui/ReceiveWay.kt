package com.telvovia.castreceiver.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

/** Forma concreta en la que puede llegar contenido al receptor. */
internal data class ReceiveWay(
    val key: String,
    val title: Int,
    val desc: Int,
    val icon: ImageVector,
    val color: Color,
    val active: Boolean,
    /** Aclaración del *cómo*. */
    val details: String,
)
