/*
 * Shows the receiver status bar after a small top gap. It forwards the running flag, device name,
 * local IP and the toggle and rename callbacks unchanged.
 */
package com.telvovia.castreceiver.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Holds values and callbacks only. The receiver state changes only through onToggleReceiver.
 */
class ReceiverStatusItem(
    private val isRunning: Boolean,
    private val deviceName: String,
    private val localIp: String,
    private val onToggleReceiver: (Boolean) -> Unit,
    private val onRenameRequested: () -> Unit,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        // A 4 dp gap above the status bar.
        Spacer(Modifier.height(4.dp))
        ReceiveStatusBar(
            isRunning,
            deviceName,
            localIp,
            onToggleReceiver,
            onRenameRequested,
        )
    }
}
