/*
 * Builds the settings card describing this device: a heading, a device-name row, then premium and
 * language rows. The function keeps no state of its own; the caller supplies the current name and
 * the rename action. Because it extends LazyItemScope, it can only be called from inside a lazy
 * list item block.
 */
package com.telvovia.castreceiver.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.telvovia.castreceiver.R
import com.telvovia.castreceiver.ui.theme.ucHeading
import com.telvovia.castreceiver.ui.theme.ucLine
import com.telvovia.castreceiver.ui.theme.ucSurface
import com.telvovia.castreceiver.ui.theme.ucText

/**
 * The card shows whatever deviceName it receives, so a rename becomes visible only when the caller
 * recomposes this item with the new name.
 */
@Composable
fun LazyItemScope.SettingsTabDeviceItem(
    deviceName: String,
    onRenameRequested: () -> Unit
) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(26.dp),
        colors = CardDefaults.cardColors(containerColor = ucSurface),
        border = BorderStroke(1.dp, ucLine),
    ) {
        Column(modifier = Modifier.padding(16.dp)) {
            Text(
                text = stringResource(R.string.main_this_device),
                color = ucText,
                fontSize = 19.sp,
                style = ucHeading,
            )
            Spacer(modifier = Modifier.height(10.dp))
            // Clicking the row only invokes onRenameRequested; this composable never changes
            // deviceName itself.
            SettingsRow(
                title = stringResource(R.string.main_device_name),
                subtitle = deviceName,
                icon = Icons.Default.Edit,
                onClick = onRenameRequested,
            )
            // Both rows take no arguments, so any state they show comes from their own code; the
            // call order here sets their order in the card.
            PremiumSettingsRow()
            LanguageSettingsRow()
        }
    }
}
