/*
 * Renders the body of a card for one shared item inside a parent column. A header picks an icon,
 * tint and title from the item's presentation and media flags, with a close button that calls
 * SharePayloadHandler.dismiss(). The item's name and MIME type, plus its size when positive,
 * follow. The send button targets a device chosen from three Compose states (the selected device,
 * then the active one, then the first discovered one), casts through the given MediaSenderManager
 * and then dismisses. The outlined button opens the item on this device.
 */
package com.telvovia.castreceiver.ui

import android.content.Context
import android.text.format.Formatter
import android.widget.Toast
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Cast
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Link
import androidx.compose.material.icons.filled.OpenInNew
import androidx.compose.material.icons.filled.PlayCircle
import androidx.compose.material.icons.filled.Slideshow
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telvovia.castreceiver.R
import com.telvovia.castreceiver.core.sender.DiscoveredDevice
import com.telvovia.castreceiver.core.sender.MediaSenderManager
import com.telvovia.castreceiver.core.share.SharePayloadHandler
import com.telvovia.castreceiver.core.share.SharedPayloadItem
import com.telvovia.castreceiver.ui.theme.ucAmber
import com.telvovia.castreceiver.ui.theme.ucIris
import com.telvovia.castreceiver.ui.theme.ucInk
import com.telvovia.castreceiver.ui.theme.ucLine
import com.telvovia.castreceiver.ui.theme.ucText
import com.telvovia.castreceiver.ui.theme.ucTextDim

/**
 * Card body for a shared item: a kind header with a dismiss button, the file
 * info, and the "send to device" + "open locally" buttons.
 */
@Composable
fun ColumnScope.SharedItemCardContent(
  item: SharedPayloadItem,
  context: Context,
  manager: MediaSenderManager,
  selectedDevice: MutableState<DiscoveredDevice?>,
  activeDevice: State<DiscoveredDevice?>,
  discoveredDevices: State<List<DiscoveredDevice>>,
) {
  Column(modifier = Modifier.padding(16.dp)) {
    Row(
      modifier = Modifier.fillMaxWidth(),
      horizontalArrangement = Arrangement.SpaceBetween,
      verticalAlignment = Alignment.CenterVertically,
    ) {
      // Groups the icon and title on the left, while the outer SpaceBetween row pushes the close
      // button to the right edge.
      Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
      ) {
        // Presentation is checked before media, so an item with both flags gets the slideshow
        // icon; an item with neither falls to the link icon.
        val icon = when {
          item.isPresentation -> Icons.Default.Slideshow
          item.isMedia -> Icons.Default.PlayCircle
          else -> Icons.Default.Link
        }
        // Only presentations get the amber tint; media and links share ucIris.
        val tint = when {
          item.isPresentation -> ucAmber
          else -> ucIris
        }
        Icon(
          imageVector = icon,
          contentDescription = null,
          modifier = Modifier.size(18.dp),
          tint = tint,
        )
        // The title uses the same precedence as the icon, so the icon and title always describe
        // the same kind.
        val title = when {
          item.isPresentation -> stringResource(R.string.send_shared_presentation)
          item.isMedia -> stringResource(R.string.send_shared_media)
          else -> stringResource(R.string.send_shared_link)
        }
        // The title colour matches the icon tint, amber only for presentations.
        val titleColor = when {
          item.isPresentation -> ucAmber
          else -> ucIris
        }
        Text(
          text = title,
          color = titleColor,
          fontSize = 12.sp,
          fontWeight = FontWeight.Bold,
        )
      }
      // Dismissing goes straight to SharePayloadHandler and touches none of the device states
      // passed in.
      IconButton(
        onClick = { SharePayloadHandler.dismiss() },
        modifier = Modifier.size(24.dp),
      ) {
        CloseIconContent()
      }
    }
    Spacer(Modifier.height(6.dp))
    Text(
      text = item.displayName,
      color = ucText,
      fontSize = 15.sp,
      fontWeight = FontWeight.Bold,
      maxLines = 1,
      overflow = TextOverflow.Ellipsis,
    )
    // A size of zero or less shows only the MIME type; a positive size such as 2,000,000 bytes is
    // joined to the MIME type with a bullet, using Formatter's text for that byte count.
    val sizeStr = if (item.fileSize > 0) {
      "${item.mimeType} • ${Formatter.formatFileSize(context, item.fileSize)}"
    } else item.mimeType
    Text(
      text = sizeStr,
      color = ucTextDim,
      fontSize = 11.sp,
      maxLines = 1,
    )
    Spacer(Modifier.height(12.dp))
    Row(
      modifier = Modifier.fillMaxWidth(),
      horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
      // Prefer the user's pick, then the active device, then the first discovered one.
      val resolvedDevice = selectedDevice.value
        ?: activeDevice.value
        ?: discoveredDevices.value.firstOrNull()
      // resolvedDevice is captured at composition, so a click sends to the same device the button
      // label shows; when all three sources are empty it is null and only a toast appears.
      Button(
        onClick = {
          val device = resolvedDevice
          if (device == null) {
            // The toast asks the user to pick a screen. The card is not dismissed, so the user can
            // choose a device and press send again.
            Toast.makeText(
              context,
              context.getString(R.string.send_toast_pick_screen_below),
              Toast.LENGTH_LONG,
            ).show()
          } else {
            // The cast is started before the dismiss call, while this item is still in hand.
            castItemToDevice(context, item, device, manager)
            SharePayloadHandler.dismiss()
          }
        },
        modifier = Modifier.weight(1f),
        shape = RoundedCornerShape(12.dp),
        colors = ButtonDefaults.buttonColors(
          containerColor = ucAmber,
          contentColor = ucInk,
        ),
      ) {
        // The label is built from the same resolvedDevice as the click handler, so the text names
        // the actual target or reflects that there is none.
        with(SenderDashboardTabDeviceLabel(resolvedDevice)) { invoke() }
      }
      // Unlike the send button, opening locally leaves the card in place.
      OutlinedButton(
        onClick = {
          playOrPresentLocally(context, item)
        },
        shape = RoundedCornerShape(12.dp),
        border = BorderStroke(1.dp, ucLine),
      ) {
        with(SenderDashboardTabItemLabel(item)) { invoke() }
      }
    }
  }
}
