/*
 * Builds the body of the device-selection card from state the caller owns. It reads the device
 * list and the scanning flag, then picks the title subtitle from them. Below the title it shows
 * either an empty-state panel with a beacon, or device chips once any device is known. It writes
 * only two things back: the chosen device, through the chips, and the manual-dialog flag, through
 * the title's trailing button.
 */
package com.telvovia.castreceiver.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import com.telvovia.castreceiver.R
import com.telvovia.castreceiver.core.sender.DiscoveredDevice
import com.telvovia.castreceiver.core.sender.MediaSenderManager
import com.telvovia.castreceiver.ui.components.UcBeacon
import com.telvovia.castreceiver.ui.components.UcQuietButton
import com.telvovia.castreceiver.ui.components.UcStepTitle
import com.telvovia.castreceiver.ui.theme.ucHeading
import com.telvovia.castreceiver.ui.theme.ucRaised
import com.telvovia.castreceiver.ui.theme.ucText
import com.telvovia.castreceiver.ui.theme.ucTextMuted

/**
 * Holds State handles rather than plain values, so each read of .value happens inside composition
 * and recomposes this content when the caller's state changes.
 */
internal class SenderDashboardTabCardContent(
    private val discoveredDevices: State<List<DiscoveredDevice>>,
    private val isScanning: State<Boolean>,
    private val selectedDevice: MutableState<DiscoveredDevice?>,
    private val showManualDeviceDialog: MutableState<Boolean>,
    private val senderManager: MediaSenderManager,
) {
    @Composable
    operator fun ColumnScope.invoke() {
        // Both values are read once per recomposition, so the subtitle, beacon and button all
        // agree on the same snapshot.
        val devices = discoveredDevices.value
        val scanning = isScanning.value

        UcStepTitle(
            step = 1,
            title = stringResource(R.string.send_step1_title),
            subtitle = when {
                // A non-empty list wins over scanning. For example, 3 devices found during a scan
                // shows the plural count for 3, not the searching text. The size is passed twice:
                // once to choose the plural form and once as its format argument.
                devices.isNotEmpty() -> pluralStringResource(
                    R.plurals.send_found_count,
                    devices.size,
                    devices.size,
                )
                scanning -> stringResource(R.string.send_searching_wifi)
                else -> stringResource(R.string.send_nothing_found)
            },
            active = selectedDevice.value != null,
            trailing = {
                with(SenderDashboardTabStepTitleContent(showManualDeviceDialog)) { invoke() }
            },
        )
        Spacer(Modifier.height(16.dp))

        // The chips replace the panel as soon as the list becomes non-empty, even while a scan is
        // still running.
        if (devices.isEmpty()) {
            // bandeja de búsqueda con el beacon
            Column(
                Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(26.dp))
                    .background(ucRaised.copy(alpha = 0.5f))
                    .padding(22.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // The beacon is animated only while scanning, matching the heading text chosen
                // just below.
                UcBeacon(size = 96.dp, active = scanning)
                Text(
                    text = stringResource(
                        if (scanning) R.string.send_empty_searching
                        else R.string.send_empty_none,
                    ),
                    color = ucText, fontSize = 17.sp, style = ucHeading,
                )
                Text(
                    stringResource(R.string.send_empty_hint),
                    color = ucTextMuted, fontSize = 13.sp, textAlign = TextAlign.Center,
                )
                // The rescan button appears only when no scan is running, so this screen never
                // offers to start a second scan on top of one in progress.
                if (!scanning) {
                    Spacer(Modifier.height(4.dp))
                    UcQuietButton(
                        text = stringResource(R.string.send_rescan),
                        icon = Icons.Default.Refresh,
                        onClick = { senderManager.discoveryManager.startScanning() },
                    )
                }
            }
        } else {
            // Selection is matched by id rather than by object identity. Picking a chip writes the
            // device into selectedDevice, which also turns the step title active.
            DeviceChips(
                devices = devices,
                selectedId = selectedDevice.value?.id,
                onSelect = { selectedDevice.value = it },
            )
        }
    }
}
