/*
 * Draws the rescan button's refresh icon, whose angle and tint both follow isScanning. While
 * scanning it turns by the shared rotation angle in amber; otherwise it stays upright in the text
 * colour.
 */
package com.telvovia.castreceiver.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.telvovia.castreceiver.R
import com.telvovia.castreceiver.ui.theme.ucAmber
import com.telvovia.castreceiver.ui.theme.ucText

/** Ícono de re-escaneo: mientras se escanea gira y se tiñe de ámbar. */
internal class SenderDashboardTabRescanIcon(private val isScanning: State<Boolean>, private val rotation: State<Float>) {
    @Composable
    operator fun invoke() {
        // When isScanning is false, rotation.value is never read, so the running transition does
        // not recompose the icon. When scanning stops, the icon snaps straight back to 0, for
        // example from 270 degrees.
        Icon(
            imageVector = Icons.Default.Refresh,
            contentDescription = stringResource(R.string.send_rescan),
            modifier = Modifier
                .size(20.dp)
                .rotate(if (isScanning.value) rotation.value else 0f),
            tint = if (isScanning.value) ucAmber else ucText
        )
    }
}
