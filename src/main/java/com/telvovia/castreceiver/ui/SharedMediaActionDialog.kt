/*
 * Shows a dialog with three choices for an item shared into the app: play or present it on this
 * device, cast it straight to a nearby device, or go to the sender screen. The dialog gets the
 * MediaSenderManager and collects its discovered-device list as Compose state. It starts one scan
 * when it is first composed, so the quick-cast list fills in as devices appear. Local play goes to
 * playOrPresentLocally, which picks an external viewer, WebCastActivity or PlayerActivity from the
 * item's presentation, web-URL and file flags. A device tap goes through deviceQuickCastAction to
 * castItemToDevice; both paths turn a file Uri into a URL by registering it with the manager's
 * local media server, and otherwise use the streamable URL, then raw text, then an empty string.
 */
package com.telvovia.castreceiver.ui

import android.content.Context
import android.content.Intent
import android.text.format.Formatter
import android.widget.Toast
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Airplay
import androidx.compose.material.icons.filled.Cast
import androidx.compose.material.icons.filled.Devices
import androidx.compose.material.icons.filled.Link
import androidx.compose.material.icons.filled.PlayCircle
import androidx.compose.material.icons.filled.RadioButtonChecked
import androidx.compose.material.icons.filled.Slideshow
import androidx.compose.material.icons.filled.Tv
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telvovia.castreceiver.R
import com.telvovia.castreceiver.core.sender.DiscoveredDevice
import com.telvovia.castreceiver.core.sender.MediaSenderManager
import com.telvovia.castreceiver.core.sender.SmartUrlClassifier
import com.telvovia.castreceiver.core.share.SharedPayloadItem
import com.telvovia.castreceiver.player.CastMediaItem
import com.telvovia.castreceiver.ui.theme.ucAmber
import com.telvovia.castreceiver.ui.theme.ucGlow
import com.telvovia.castreceiver.ui.theme.ucIris
import com.telvovia.castreceiver.ui.theme.ucInk
import com.telvovia.castreceiver.ui.theme.ucLine
import com.telvovia.castreceiver.ui.theme.ucNight
import com.telvovia.castreceiver.ui.theme.ucOrchid
import com.telvovia.castreceiver.ui.theme.ucRaised
import com.telvovia.castreceiver.ui.theme.ucText
import com.telvovia.castreceiver.ui.theme.ucTextDim
import com.telvovia.castreceiver.ui.theme.ucTextMuted

/**
 * The badge colour, icon, heading and local-play label all test isPresentation before isMedia, so
 * an item with both flags is shown as a presentation. onGoToSender and onDismiss are called only
 * from button clicks and the dialog's own dismiss request, never during composition.
 */
@Composable
fun SharedMediaActionDialog(
    item: SharedPayloadItem,
    onDismiss: () -> Unit,
    onGoToSender: () -> Unit
) {
    val context = LocalContext.current
    // remember runs getInstance only on the first composition, so recompositions reuse the manager
    // it returned rather than looking it up again.
    val senderManager = remember { MediaSenderManager.getInstance(context) }
    // Each new list the discovery manager emits recomposes the quick-cast section, which switches
    // between the searching spinner and the device rows.
    val discoveredDevices by senderManager.discoveryManager.discoveredDevices.collectAsState()

    // Auto-start scanning to find quick-cast targets while making a choice
    LaunchedEffect(Unit) {
        // Keyed on Unit, this runs once each time the dialog enters composition, not on
        // recomposition; closing and reopening the dialog starts another scan.
        senderManager.discoveryManager.startScanning()
    }

    AlertDialog(
        onDismissRequest = onDismiss,
        containerColor = ucRaised,
        title = {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                // Type Icon Badge
                Box(
                    modifier = Modifier
                        .size(40.dp)
                        .clip(CircleShape)
                        .background(
                            if (item.isPresentation) ucGlow
                            else if (item.isMedia) ucIris
                            else ucOrchid
                        ),
                    contentAlignment = Alignment.Center
                ) {
                    // Picks the icon in the same order as the badge colour: a presentation gets
                    // Slideshow on ucGlow, media gets PlayCircle on ucIris, and anything else gets
                    // Link on ucOrchid.
                    Icon(
                        imageVector = if (item.isPresentation) Icons.Default.Slideshow
                        else if (item.isMedia) Icons.Default.PlayCircle
                        else Icons.Default.Link,
                        contentDescription = null,
                        modifier = Modifier.size(22.dp),
                        tint = Color.White
                    )
                }

                Column {
                    Text(
                        text = when {
                            item.isPresentation -> stringResource(R.string.share_shared_presentation)
                            item.isMedia -> stringResource(R.string.share_shared_media)
                            else -> stringResource(R.string.share_shared_link)
                        },
                        fontSize = 17.sp,
                        fontWeight = FontWeight.Bold,
                        color = ucText
                    )
                    // The subtitle has only two cases, so media and links share the same
                    // ready-to-cast text.
                    Text(
                        text = if (item.isPresentation) stringResource(R.string.share_ready_presentation) else stringResource(R.string.share_ready_cast),
                        fontSize = 11.sp,
                        color = ucTextMuted
                    )
                }
            }
        },
        text = {
            ElevatedCard(shape = RoundedCornerShape(16.dp)) {
            Column(
                modifier = Modifier.padding(20.dp).fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(16.dp)
            ) {
                // 1. PLAY / PRESENT LOCALLY SECTION
                Surface(
                    color = ucInk,
                    shape = RoundedCornerShape(12.dp),
                    border = BorderStroke(1.dp, ucLine),
                    modifier = Modifier.fillMaxWidth()
                ) {
                    Column(
                        modifier = Modifier.padding(12.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        Text(
                            text = stringResource(R.string.share_play_locally),
                            fontSize = 10.sp,
                            fontWeight = FontWeight.ExtraBold,
                            color = ucAmber
                        )
                        // onDismiss is called before playOrPresentLocally, so the dialog closes
                        // before the launch. The launch uses the context captured from
                        // LocalContext.
                        Button(
                            onClick = {
                                onDismiss()
                                playOrPresentLocally(context, item)
                            },
                            modifier = Modifier.fillMaxWidth(),
                            colors = ButtonDefaults.buttonColors(
                                containerColor = ucRaised,
                                contentColor = ucText
                            ),
                            shape = RoundedCornerShape(10.dp)
                        ) {
                            // sharedMediaButtonContent is a RowScope extension, so it can be
                            // called only inside a row-scoped content lambda such as this
                            // Button's.
                            sharedMediaButtonContent(item)
                        }
                    }
                }

                // 2. QUICK CAST TO RECENT/NEARBY SCREENS
                Surface(
                    color = ucInk,
                    shape = RoundedCornerShape(12.dp),
                    border = BorderStroke(1.dp, ucAmber.copy(alpha = 0.2f)),
                    modifier = Modifier.fillMaxWidth()
                ) {
                    Column(
                        modifier = Modifier.padding(12.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        Text(
                            text = stringResource(R.string.share_cast_direct),
                            fontSize = 10.sp,
                            fontWeight = FontWeight.ExtraBold,
                            color = ucAmber
                        )

                        // While the list is empty, a searching label and a small spinner are
                        // shown. Nothing here times out, so if no device is ever found the spinner
                        // stays until the dialog closes.
                        if (discoveredDevices.isEmpty()) {
                            Text(
                                text = stringResource(R.string.share_searching),
                                fontSize = 11.sp,
                                color = ucTextMuted,
                                modifier = Modifier.padding(vertical = 4.dp)
                            )
                            CircularProgressIndicator(
                                modifier = Modifier.size(16.dp),
                                color = ucIris,
                                strokeWidth = 2.dp
                            )
                        } else {
                            // Only the first three devices, in the list's own order, get a row;
                            // for example, with five discovered devices, the last two are not
                            // shown here.
                            discoveredDevices.take(3).forEach { device ->
                                DeviceQuickCastRow(device = device, onClick = {
                                    deviceQuickCastAction(context, item, device, senderManager, onDismiss)
                                })
                            }
                        }
                    }
                }
            }
            }
        },
        confirmButton = {
            Button(
                onClick = {
                    onGoToSender()
                    onDismiss()
                },
                colors = ButtonDefaults.buttonColors(containerColor = ucAmber, contentColor = ucInk),
                shape = RoundedCornerShape(12.dp)
            ) {
                Text(stringResource(R.string.share_sender_manage), fontWeight = FontWeight.Bold, fontSize = 13.sp)
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                Text(stringResource(R.string.send_cancel), color = ucTextMuted, fontSize = 12.sp)
            }
        }
    )
}

/**
 * The whole row is clickable through the outer Surface. The trailing cast chip is only a label
 * with no click handler of its own, so a tap anywhere on the row calls onClick once.
 */
@Composable
internal fun DeviceQuickCastRow(
    device: DiscoveredDevice,
    onClick: () -> Unit
) {
    Surface(
        modifier = Modifier.fillMaxWidth().clickable { onClick() },
        shape = RoundedCornerShape(10.dp),
        color = ucNight,
        border = BorderStroke(1.dp, ucLine)
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // weight(1f) gives the icon and text the width left over after the chip, so a long
            // device name is cut with an ellipsis instead of pushing the chip off the row.
            Row(
                modifier = Modifier.weight(1f),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                Icon(
                    imageVector = protocolIcon(device.protocol),
                    contentDescription = null,
                    modifier = Modifier.size(20.dp),
                    tint = protocolColor(device.protocol)
                )
                Column {
                    Text(
                        text = device.name,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.SemiBold,
                        color = ucText,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                    // The second line is the protocol's badge text, a comma, then the device's ip
                    // as given by discovery.
                    Text(
                        text = "${device.protocol.badge}, ${device.ip}",
                        fontSize = 10.sp,
                        color = ucTextDim
                    )
                }
            }
            Surface(
                shape = RoundedCornerShape(8.dp),
                color = ucIris.copy(alpha = 0.2f)
            ) {
                Text(
                    text = stringResource(R.string.send_cast),
                    fontSize = 10.sp,
                    fontWeight = FontWeight.Bold,
                    color = ucIris,
                    modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp)
                )
            }
        }
    }
}

/** Casts the item to [device], then closes the dialog. */
internal fun deviceQuickCastAction(
    context: Context,
    item: SharedPayloadItem,
    device: DiscoveredDevice,
    manager: MediaSenderManager,
    onDismiss: () -> Unit
) {
    // The cast runs before onDismiss, so its connecting toast appears first. If castItemToDevice
    // throws, onDismiss is not reached and the dialog stays open.
    castItemToDevice(context, item, device, manager)
    onDismiss()
}

/** The local-play button's icon and label: show a presentation, or play anything else here. */
@Composable
internal fun RowScope.sharedMediaButtonContent(item: SharedPayloadItem) {
    // Uses the same presentation test as the dialog's title badge, so the button's icon matches
    // the heading's type.
    Icon(
        imageVector = if (item.isPresentation) Icons.Default.Slideshow else Icons.Default.PlayCircle,
        contentDescription = null,
        modifier = Modifier.size(18.dp)
    )
    Spacer(modifier = Modifier.width(6.dp))
    Text(
        text = if (item.isPresentation) stringResource(R.string.share_show_presentation) else stringResource(R.string.share_play_locally),
        fontSize = 13.sp,
        fontWeight = FontWeight.Bold
    )
}

/** A preview of the shared item: its name, type and size. */
@Composable
internal fun sharedMediaSurfaceContent(item: SharedPayloadItem, context: Context) {
    Column(Modifier.padding(12.dp)) {
        // maxLines = 1 with the default overflow clips a long name at the edge rather than ending
        // it with an ellipsis.
        Text(item.displayName, color = ucText, fontSize = 13.sp, fontWeight = FontWeight.Bold, maxLines = 1)
        // A size of zero or less shows only the MIME type. A positive size is appended after a
        // bullet, formatted by the platform Formatter in the context's locale, for example the
        // MIME type followed by a size in kB or MB.
        Text(
            if (item.fileSize > 0) "${item.mimeType} • ${Formatter.formatFileSize(context, item.fileSize)}" else item.mimeType,
            color = ucTextDim, fontSize = 11.sp
        )
    }
}

/**
 * A file Uri takes priority over any URL text: it is registered with the local media server, and
 * the URL that returns is what the device receives. Without a Uri, the streamable URL is preferred
 * over the raw text, and if both are null castMedia gets an empty string. The connecting toast is
 * shown once castMedia returns, whatever it did.
 */
fun castItemToDevice(
    context: Context,
    item: SharedPayloadItem,
    device: DiscoveredDevice,
    senderManager: MediaSenderManager
) {
    val mediaUrl = if (item.fileUri != null) {
        senderManager.localMediaServer.registerMedia(item.fileUri, item.mimeType, item.displayName)
    } else {
        item.streamableUrl ?: item.rawText ?: ""
    }
    // The display name and MIME type pass through unchanged here; unlike local playback, no
    // default type is filled in when mimeType is empty.
    senderManager.castMedia(device, mediaUrl, item.displayName, item.mimeType)
    // The share_connecting string is formatted with the device name as its one argument.
    Toast.makeText(context, context.getString(R.string.share_connecting, device.name), Toast.LENGTH_SHORT).show()
}

/**
 * A presentation opens in an external viewer, falling back to WebCastActivity; a web page or YouTube
 * link opens in WebCastActivity. Anything else opens in PlayerActivity.
 */
fun playOrPresentLocally(context: Context, item: SharedPayloadItem) {
    // The order of the branches decides the route: isPresentation is tested first, so a
    // presentation never takes the web-URL branch. A presentation with no file Uri and blank raw
    // text starts nothing at all.
    if (item.isPresentation) {
        if (item.fileUri != null) {
            val intent = Intent(Intent.ACTION_VIEW).apply {
                // An empty MIME type falls back to PDF so the view intent still carries a type.
                // The read grant lets the outside app open the content Uri, and NEW_TASK is needed
                // because context need not be an Activity.
                setDataAndType(item.fileUri, item.mimeType.ifEmpty { "application/pdf" })
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION
            }
            try {
                // startActivity throws when no app handles the intent. Catching Exception sends
                // that failure, and any other failure of this launch, to the served-URL path
                // below.
                context.startActivity(intent)
            } catch (e: Exception) {
                // If no external PDF reader exists, host it in our web cast activity via local media server
                val servedUrl = MediaSenderManager.getInstance(context).localMediaServer.registerMedia(item.fileUri, item.mimeType, item.displayName)
                // WebCastActivity is given a URL string under the WEB_URL key, so the server URL
                // takes the place of the content Uri. Every WebCastActivity launch in this
                // function uses that same key.
                val webIntent = Intent(context, WebCastActivity::class.java).apply {
                    putExtra("WEB_URL", servedUrl)
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK
                }
                context.startActivity(webIntent)
            }
        } else if (!item.rawText.isNullOrBlank()) {
            // Without a file, the raw text itself is loaded as the page address; this branch runs
            // only when the raw text is neither null nor blank.
            val webIntent = Intent(context, WebCastActivity::class.java).apply {
                putExtra("WEB_URL", item.rawText)
                flags = Intent.FLAG_ACTIVITY_NEW_TASK
            }
            context.startActivity(webIntent)
        }
    } else if (item.isWebUrl && item.fileUri == null) {
        // A web page or YouTube link plays where the Send tab's own "play here" sends it.
        val url = item.streamableUrl ?: item.rawText ?: ""
        // classify reads the URL text. A non-null youtubeVideoId replaces the link with YouTube's
        // embed player set to autoplay; any other URL, including an empty one, is passed through
        // unchanged.
        val videoId = SmartUrlClassifier.classify(url).youtubeVideoId
        val webIntent = Intent(context, WebCastActivity::class.java).apply {
            putExtra("WEB_URL", if (videoId != null) "https://www.youtube.com/embed/$videoId?autoplay=1" else url)
            flags = Intent.FLAG_ACTIVITY_NEW_TASK
        }
        context.startActivity(webIntent)
    } else {
        // Picks the source in the same order as castItemToDevice: a registered file URL first,
        // then the streamable URL, then the raw text, then an empty string.
        val srcUrl = if (item.fileUri != null) {
            MediaSenderManager.getInstance(context).localMediaServer.registerMedia(item.fileUri, item.mimeType, item.displayName)
        } else {
            item.streamableUrl ?: item.rawText ?: ""
        }

        // protocol holds a localized label, not a code, so nothing should branch on its value.
        // An empty mimeType is treated as "video/mp4".
        val castItem = CastMediaItem(
            protocol = if (item.fileUri != null) context.getString(R.string.share_local_file) else context.getString(R.string.share_shared_stream),
            contentId = srcUrl,
            contentType = item.mimeType.ifEmpty { "video/mp4" },
            title = item.displayName
        )

        val playerIntent = Intent(context, PlayerActivity::class.java).apply {
            // The CastMediaItem is sent as an extra under MEDIA_ITEM, so PlayerActivity has to
            // read it back under that exact key.
            putExtra("MEDIA_ITEM", castItem)
            flags = Intent.FLAG_ACTIVITY_NEW_TASK
        }
        context.startActivity(playerIntent)
    }
}
