/*
 * Draws, inside a RowScope, a 16dp cast icon, a 6dp gap and a one-line SemiBold label. The label
 * names the target device, or prompts the user to choose a screen when no target is given.
 */
package com.telvovia.castreceiver.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Cast
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telvovia.castreceiver.R
import com.telvovia.castreceiver.core.sender.DiscoveredDevice

/** Etiqueta del botón de envío: ícono de cast + nombre del destino (hasta 12
 *  caracteres) o el texto para elegir pantalla, en SemiBold 12sp. */
internal class SenderDashboardTabDeviceLabel(
    private val target: DiscoveredDevice?,
) {
    /**
     * As a RowScope extension, this must be called from inside a Row's content lambda, where the
     * three children sit side by side.
     */
    @Composable
    operator fun RowScope.invoke() {
        Icon(
            imageVector = Icons.Default.Cast,
            contentDescription = null,
            modifier = Modifier.size(16.dp)
        )
        Spacer(Modifier.width(6.dp))
        // take(12) keeps only the first 12 characters before formatting, so "Living Room TV" (14)
        // becomes "Living Room " and shorter names pass whole. maxLines = 1 still clips whatever
        // the resource text adds around the name.
        Text(
            text = if (target != null)
                stringResource(R.string.send_cast_to_short, target.name.take(12))
            else
                stringResource(R.string.send_choose_screen_ellipsis),
            fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1
        )
    }
}
