/*
 * Holds the shared item, context, sender manager and device states, and on invoke() lays them out
 * in a Column through SharedItemCardContent.
 */
package com.telvovia.castreceiver.ui

import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.MutableState
import com.telvovia.castreceiver.core.sender.DiscoveredDevice
import com.telvovia.castreceiver.core.sender.MediaSenderManager
import com.telvovia.castreceiver.core.share.SharedPayloadItem

/** Contenido de la tarjeta de un elemento compartido. */
internal class SenderDashboardTabCard(
    private val item: SharedPayloadItem,
    private val context: Context,
    private val manager: MediaSenderManager,
    private val selectedDevice: MutableState<DiscoveredDevice?>,
    private val activeDevice: State<DiscoveredDevice?>,
    private val discoveredDevices: State<List<DiscoveredDevice>>,
) {
    @Composable
    operator fun invoke() {
        // All six values go through unchanged, and selectedDevice is handed over as the caller's
        // own MutableState object, not as a copy of its value.
        Column { SharedItemCardContent(item, context, manager, selectedDevice, activeDevice, discoveredDevices) }
    }
}
