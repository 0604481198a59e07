/*
 * Shows the now-playing panel for the active device inside a rounded surface card placed as a lazy
 * list item. It reads the active device, requires it to be present, and hands it with the sender
 * manager and the playback State holders to SenderDashboardTabColumnContent, which does all the
 * drawing and control inside the card.
 */
package com.telvovia.castreceiver.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.telvovia.castreceiver.core.sender.DiscoveredDevice
import com.telvovia.castreceiver.core.sender.MediaSenderManager
import com.telvovia.castreceiver.ui.theme.ucGlow
import com.telvovia.castreceiver.ui.theme.ucSurface

/**
 * Card for the active device. It passes State holders rather than values down to
 * the now-playing panel, so this function itself reads only activeDevice.
 */
internal class PlayerCardItem(
    private val activeDevice: State<DiscoveredDevice?>,
    private val senderManager: MediaSenderManager,
    private val isPlaying: State<Boolean>,
    private val isConnecting: State<Boolean>,
    private val activeTitle: State<String>,
    private val durationMs: State<Long>,
    private val positionMs: State<Long>,
    private val isMuted: State<Boolean>,
    private val volume: State<Float>,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        // The !! throws a NullPointerException when no device is active, so this item may only be
        // emitted while activeDevice holds a value; this read also recomposes the card when the
        // device changes.
        val device = activeDevice.value!!
        val shape = RoundedCornerShape(26.dp)
        val colors = CardDefaults.cardColors(containerColor = ucSurface)
        val stroke = BorderStroke(1.dp, ucGlow.copy(alpha = 0.45f))
        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = shape,
            colors = colors,
            border = stroke,
        ) {
            // Since none of the playback states is read here, a position update recomposes only
            // the panel that reads it, not this card.
            SenderDashboardTabColumnContent(
                currentDevice = device,
                senderManager = senderManager,
                isPlaying = isPlaying,
                isConnecting = isConnecting,
                activeTitle = activeTitle,
                durationMs = durationMs,
                positionMs = positionMs,
                isMuted = isMuted,
                volume = volume,
            )
        }
    }
}
