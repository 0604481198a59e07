/*
 * Renders a single status row naming the device that sends will go to. With a device, the icon and
 * tint come from its protocol and the text names the device and its protocol. With null, a warning
 * icon, the error colour and a no-receiver message take their place.
 */
package com.telvovia.castreceiver.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.telvovia.castreceiver.R
import com.telvovia.castreceiver.core.sender.DiscoveredDevice
import com.telvovia.castreceiver.ui.theme.ucError
import com.telvovia.castreceiver.ui.theme.ucText

@Composable
internal fun TargetDeviceLabel(
    targetDevice: DiscoveredDevice?,
) {
    Row(
        modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        // Icon and tint switch on the same null check, so a null device always pairs the warning
        // icon with ucError.
        val vector = if (targetDevice != null) protocolIcon(targetDevice.protocol) else Icons.Default.Warning
        val tint = if (targetDevice != null) protocolColor(targetDevice.protocol) else ucError

        Icon(
            imageVector = vector,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = tint
        )
        Spacer(modifier = Modifier.width(8.dp))
        
        // Two format arguments fill the string in order: the device name first, then its
        // protocol's name.
        val labelText = if (targetDevice != null) {
            stringResource(
                R.string.send_target_device,
                targetDevice.name,
                targetDevice.protocol.name
            )
        } else {
            stringResource(R.string.send_no_receiver_selected)
        }
        
        // maxLines = 1 with Ellipsis cuts long labels short instead of growing the row. The colour
        // follows the same null check as the icon, so the text and icon turn to the error colour
        // together.
        Text(
            text = labelText,
            color = if (targetDevice != null) ucText else ucError,
            fontSize = 11.sp,
            fontWeight = FontWeight.Medium,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
    }
}
