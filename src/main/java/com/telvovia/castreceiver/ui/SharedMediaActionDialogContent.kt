/*
 * Builds the body of a dialog that offers what to do with one shared item. It shows a preview of
 * the item, then a list of discovered devices to cast to, then a button to play it on this device.
 * Tapping a device row hands the item, device and manager to deviceQuickCastAction. Tapping the
 * local button calls playOrPresentLocally and then closes the dialog. The device list is read from
 * Compose State, so the rows follow changes to that list while the dialog is open.
 */
package com.telvovia.castreceiver.ui

import android.content.Context
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telvovia.castreceiver.R
import com.telvovia.castreceiver.core.sender.DiscoveredDevice
import com.telvovia.castreceiver.core.sender.MediaSenderManager
import com.telvovia.castreceiver.core.share.SharedPayloadItem
import com.telvovia.castreceiver.ui.theme.ucIris
import com.telvovia.castreceiver.ui.theme.ucLine
import com.telvovia.castreceiver.ui.theme.ucNight
import com.telvovia.castreceiver.ui.theme.ucText

/**
 * Reading discoveredDevices.value during composition subscribes this content to the state, so a
 * changed device list recomposes it. Context, manager and onDismiss are passed unchanged to the
 * action helpers.
 */
@Composable
private fun SharedMediaActionDialogContent(
discoveredDevices: State<List<DiscoveredDevice>>,
context: Context,
item: SharedPayloadItem,
manager: MediaSenderManager,
onDismiss: () -> Unit
) {
Column(
modifier = Modifier.fillMaxWidth(),
verticalArrangement = Arrangement.spacedBy(12.dp)
) {
Surface(
modifier = Modifier.fillMaxWidth(),
shape = RoundedCornerShape(14.dp),
color = ucNight,
border = BorderStroke(1.dp, ucLine)
) {
sharedMediaSurfaceContent(item, context)
}

        Text(
            text = stringResource(R.string.share_cast_direct),
            color = ucText,
            fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold
        )

        // With no devices, a translucent bordered panel with no content takes the list's place.
        // Any non-empty list goes to the scrolling branch instead.
        if (discoveredDevices.value.isEmpty()) {
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(12.dp),
                color = ucNight.copy(alpha = 0.6f),
                border = BorderStroke(1.dp, ucLine.copy(alpha = 0.5f))
            ) {}
        } else {
            // heightIn(max = 160.dp) caps the list height, so a long device list scrolls inside
            // that height instead of pushing the divider and local button further down.
            LazyColumn(
                modifier = Modifier.fillMaxWidth().heightIn(max = 160.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                // Each row gets its own lambda that captures that row's device. onDismiss is
                // passed along, so whether and when the dialog closes after a cast is decided
                // inside deviceQuickCastAction.
                items(discoveredDevices.value) { device ->
                    val action: () -> Unit = {
                        deviceQuickCastAction(
                            context = context,
                            item = item,
                            device = device,
                            manager = manager,
                            onDismiss = onDismiss
                        )
                    }
                    DeviceQuickCastRow(device = device, onClick = action)
                }
            }
        }

        // Separates the remote cast options from the local option. The local click calls
        // playOrPresentLocally first and only then calls onDismiss.
        HorizontalDivider(thickness = 0.5.dp, color = ucLine)

        // Opcion de reproducir localmente
        OutlinedButton(
            onClick = {
                playOrPresentLocally(context, item)
                onDismiss()
            },
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(12.dp),
            colors = ButtonDefaults.outlinedButtonColors(contentColor = ucText),
            border = BorderStroke(1.dp, ucIris.copy(alpha = 0.7f))
        ) {
            // The button label comes from the item, so its wording follows whatever
            // sharedMediaButtonContent derives from that item.
            sharedMediaButtonContent(item)
        }
    }
}
