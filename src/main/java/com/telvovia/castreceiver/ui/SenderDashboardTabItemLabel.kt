/*
 * Draws, inside a RowScope, a 16dp icon and a 12sp show-on-screen label, both in the theme text
 * colour. The icon is a TV for presentation items and a play arrow for any other item.
 */
package com.telvovia.castreceiver.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Tv
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telvovia.castreceiver.R
import com.telvovia.castreceiver.core.share.SharedPayloadItem
import com.telvovia.castreceiver.ui.theme.ucText

/** Etiqueta de "mostrar en pantalla": ícono según el tipo de contenido +
 *  texto de 12sp, ambos en el color de texto del tema. */
internal class SenderDashboardTabItemLabel(
    private val item: SharedPayloadItem,
) {
    @Composable
    operator fun RowScope.invoke() {
        // Only item.isPresentation picks the icon, and the text is the same string for both kinds.
        // contentDescription is null, so accessibility services get only the label text.
        Icon(
            imageVector = if (item.isPresentation) Icons.Default.Tv else Icons.Default.PlayArrow,
            contentDescription = null,
            modifier = Modifier.size(16.dp),
            tint = ucText
        )
        // This 4dp gap is narrower than the 6dp gap in the device label.
        Spacer(Modifier.width(4.dp))
        Text(
            text = stringResource(R.string.send_show_on_screen),
            color = ucText,
            fontSize = 12.sp
        )
    }
}
