/*
 * Wraps the device-selection card content in a card so it can sit as an item in a lazy list. All
 * five state handles and the manager pass through unchanged.
 */
package com.telvovia.castreceiver.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.telvovia.castreceiver.core.sender.DiscoveredDevice
import com.telvovia.castreceiver.core.sender.MediaSenderManager
import com.telvovia.castreceiver.ui.components.UcCard

internal class SenderDashboardTabItemContent(
    private val discoveredDevices: State<List<DiscoveredDevice>>,
    private val isScanning: State<Boolean>,
    private val selectedDevice: MutableState<DiscoveredDevice?>,
    private val showManualDeviceDialog: MutableState<Boolean>,
    private val senderManager: MediaSenderManager,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        // A fresh content object is built on each recomposition. This is cheap, because it only
        // holds references and all state stays in the caller's holders.
        UcCard(content = {
            with(
                SenderDashboardTabCardContent(
                    discoveredDevices = discoveredDevices,
                    isScanning = isScanning,
                    selectedDevice = selectedDevice,
                    showManualDeviceDialog = showManualDeviceDialog,
                    senderManager = senderManager,
                )
            ) { invoke() }
        })
    }
}
