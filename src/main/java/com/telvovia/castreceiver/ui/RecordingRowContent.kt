/*
 * Renders one recorded stream as a composable row: a media-type badge, the title with its size and
 * protocol, and five action buttons. The class is itself a composable lambda, so a caller can pass
 * an instance wherever `@Composable () -> Unit` content is expected. Device states are read only
 * inside the cast click handler, so each tap sees the current values. The rename button only
 * writes the item into `itemToRename`; other actions call into `senderManager` or
 * `recorderManager` directly.
 */
package com.telvovia.castreceiver.ui

import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Cast
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Movie
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telvovia.castreceiver.R
import com.telvovia.castreceiver.core.recorder.RecordedStreamItem
import com.telvovia.castreceiver.core.recorder.StreamRecorderManager
import com.telvovia.castreceiver.core.sender.DiscoveredDevice
import com.telvovia.castreceiver.core.sender.MediaSenderManager
import com.telvovia.castreceiver.ui.theme.ucDangerLight
import com.telvovia.castreceiver.ui.theme.ucIris
import com.telvovia.castreceiver.ui.theme.ucSage
import com.telvovia.castreceiver.ui.theme.ucText
import com.telvovia.castreceiver.ui.theme.ucTextMuted

/**
 * A single recording row (media-type icon + title + size/protocol +
 * cast/play/rename/share/delete actions).
 */
internal class RecordingRowContent(
    private val activeDevice: State<DiscoveredDevice?>,
    private val discoveredDevices: State<List<DiscoveredDevice>>,
    private val senderManager: MediaSenderManager,
    private val item: RecordedStreamItem,
    private val context: Context,
    private val recorderManager: StreamRecorderManager,
    private val selectedDevice: MutableState<DiscoveredDevice?>,
    private val itemToRename: MutableState<RecordedStreamItem?>
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Row(
            modifier = Modifier
                .padding(12.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Tiny icon representing video or audio
            Box(
                modifier = Modifier
                    .size(36.dp)
                    .clip(RoundedCornerShape(8.dp))
                    .background(ucIris.copy(alpha = 0.15f)),
                contentAlignment = Alignment.Center
            ) {
                // This is a substring test on the MIME type. For example, "audio/mp4" gets the
                // music note and "video/mp4" gets the film icon. Any type without "audio",
                // including an empty one, falls back to the film icon.
                Icon(
                    imageVector = if (item.mimeType.contains("audio")) Icons.Default.MusicNote else Icons.Default.Movie,
                    contentDescription = null,
                    modifier = Modifier.size(20.dp),
                    tint = ucIris
                )
            }

            Spacer(modifier = Modifier.width(10.dp))

            // `weight(1f)` gives this column whatever width is left after the badge, the spacers
            // and the five buttons. A long title therefore shrinks this column instead of pushing
            // the buttons out of the row.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // The title is limited to one line with an ellipsis, so the row height stays
                // fixed.
                Text(
                    text = item.title,
                    color = ucText,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                // The secondary line joins the size formatted by `formatBytes` and the protocol
                // with a bullet.
                Text(
                    text = "${StreamRecorderManager.formatBytes(item.sizeBytes)} • ${item.protocol}",
                    color = ucTextMuted,
                    fontSize = 11.sp
                )
            }

            // This gap keeps the text column from touching the first action button.
            Spacer(modifier = Modifier.width(4.dp))

            // Cast to the selected, active or first discovered receiver
            IconButton(onClick = {
                val target = selectedDevice.value ?: activeDevice.value ?: discoveredDevices.value.firstOrNull()
                if (target != null) {
                    // Build Uri for local file
                    val localUri = Uri.fromFile(item.file)
                    // The target is the first non-null of the selected device, then the active
                    // device, then the first discovered one. For example, with nothing selected,
                    // no active device and two discovered devices, the first discovered device is
                    // used. The chosen device is not written back into `selectedDevice`.
                    // `Uri.fromFile` yields a file-scheme URI for the recording's file.
                    senderManager.castLocalMedia(target, localUri, item.mimeType, item.title)
                    // The confirmation toast is shown as soon as `castLocalMedia` returns, without
                    // checking any outcome of the cast.
                    Toast.makeText(context, context.getString(R.string.send_toast_cast_recording, item.title, target.name), Toast.LENGTH_SHORT).show()
                } else {
                    // This branch is reached only when all three sources give nothing, including
                    // an empty discovery list, where `firstOrNull` returns null.
                    Toast.makeText(context, context.getString(R.string.send_toast_select_receiver_list), Toast.LENGTH_SHORT).show()
                }
            }) {
                // Each button's content description comes from string resources, so screen readers
                // announce the action.
                Icon(Icons.Default.Cast, contentDescription = stringResource(R.string.send_cd_cast_now), tint = ucSage, modifier = Modifier.size(18.dp))
            }

            // Play locally
            IconButton(onClick = { recorderManager.playRecording(context, item) }) {
                // Local playback is delegated entirely to `recorderManager`, with the context
                // passed along.
                Icon(Icons.Default.PlayArrow, contentDescription = stringResource(R.string.send_cd_play), tint = ucText, modifier = Modifier.size(18.dp))
            }

            // Rename
            IconButton(onClick = { itemToRename.value = item }) {
                // Tapping rename does not rename anything here. It only stores this item in
                // `itemToRename` for other code to act on.
                Icon(Icons.Default.Edit, contentDescription = stringResource(R.string.send_cd_rename), tint = ucText, modifier = Modifier.size(18.dp))
            }

            // Share file
            IconButton(onClick = { recorderManager.shareRecording(context, item) }) {
                // Sharing is handed to `recorderManager` with the context and the item.
                Icon(Icons.Default.Share, contentDescription = stringResource(R.string.send_cd_share), tint = ucText, modifier = Modifier.size(18.dp))
            }

            // Delete
            IconButton(onClick = { recorderManager.deleteRecording(item) }) {
                // Deletion is requested immediately on tap, with no confirmation step in this row.
                Icon(Icons.Default.Delete, contentDescription = stringResource(R.string.send_cd_delete), tint = ucDangerLight, modifier = Modifier.size(18.dp))
            }
        }
    }
}
