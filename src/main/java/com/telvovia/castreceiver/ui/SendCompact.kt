/*
 * Shared Compose pieces for the sending side: a rail of discovered devices, a picker for what to
 * send, a sheet that hands off to the system cast flow, a protocol tag, a time formatter and a
 * dialog for adding a screen by address. protocolIcon and protocolColor are the single mapping
 * from SenderProtocol to look, so a protocol appears the same in the device chips and in
 * ProtocolBadge. Selection is hoisted: DeviceChips and SourceTiles receive the current choice and
 * report taps through callbacks without storing anything. Only ManualDeviceDialog keeps local
 * state, and it passes the result to DeviceDiscoveryManager.addManualDevice when confirmed.
 */
package com.telvovia.castreceiver.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Airplay
import androidx.compose.material.icons.filled.Apps
import androidx.compose.material.icons.filled.Cast
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Devices
import androidx.compose.material.icons.filled.InsertDriveFile
import androidx.compose.material.icons.filled.Link
import androidx.compose.material.icons.filled.LinkOff
import androidx.compose.material.icons.filled.RadioButtonChecked
import androidx.compose.material.icons.filled.ScreenShare
import androidx.compose.material.icons.filled.Slideshow
import androidx.compose.material.icons.filled.Tv
import androidx.compose.material.icons.filled.VideoLibrary
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.TextButton
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.foundation.text.KeyboardOptions
import android.widget.Toast
import com.telvovia.castreceiver.core.sender.DeviceDiscoveryManager
import com.telvovia.castreceiver.core.sender.SenderProtocol
import com.telvovia.castreceiver.ui.theme.ucError
import com.telvovia.castreceiver.ui.theme.ucIris
import com.telvovia.castreceiver.ui.theme.ucMint
import com.telvovia.castreceiver.ui.theme.ucOrchid
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.telvovia.castreceiver.R
import com.telvovia.castreceiver.core.sender.DiscoveredDevice
import com.telvovia.castreceiver.ui.components.UcGlowButton
import com.telvovia.castreceiver.ui.theme.ucAmber
import com.telvovia.castreceiver.ui.theme.ucHeading
import com.telvovia.castreceiver.ui.theme.ucLine
import com.telvovia.castreceiver.ui.theme.ucRaised
import com.telvovia.castreceiver.ui.theme.ucSurface
import com.telvovia.castreceiver.ui.theme.ucText
import com.telvovia.castreceiver.ui.theme.ucTextDim
import com.telvovia.castreceiver.ui.theme.ucTextMuted
import com.telvovia.castreceiver.ui.theme.ucTextSoft

/** Horizontal rail of discovered devices as selectable chips. */
@Composable
fun DeviceChips(
    devices: List<DiscoveredDevice>,
    selectedId: String?,
    onSelect: (DiscoveredDevice) -> Unit,
) {
    // Items are keyed by device id, so a chip stays tied to its device when the list reorders;
    // LazyRow throws if two devices share an id.
    LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        items(devices, key = { it.id }) { device ->
            val active = device.id == selectedId
            val tint = protocolColor(device.protocol)
            // Modifier order matters: clip comes before background and clickable so the fill and
            // ripple stay rounded, and padding comes last so the padded area is still tappable.
            Column(
                modifier = Modifier
                    .width(148.dp)
                    .clip(RoundedCornerShape(18.dp))
                    .background(if (active) ucRaised else ucSurface)
                    .border(
                        if (active) 1.5.dp else 1.dp,
                        if (active) ucAmber.copy(alpha = 0.7f) else ucLine,
                        RoundedCornerShape(18.dp),
                    )
                    .clickable(onClickLabel = device.name) { onSelect(device) }
                    .padding(12.dp),
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Box(
                        modifier = Modifier
                            .size(32.dp)
                            .clip(RoundedCornerShape(10.dp))
                            .background(tint.copy(alpha = 0.14f)),
                        contentAlignment = Alignment.Center,
                    ) {
                        Icon(protocolIcon(device.protocol), null, Modifier.size(18.dp), tint)
                    }
                    // The weighted spacer pushes the check mark to the trailing edge, so the
                    // protocol icon stays at the start whether or not the chip is active.
                    Spacer(Modifier.weight(1f))
                    if (active) Icon(
                        Icons.Default.CheckCircle, null, Modifier.size(18.dp), ucAmber,
                    )
                }
                Spacer(Modifier.height(8.dp))
                // The chip width is fixed at 148 dp, so long names are cut to one ellipsized line
                // instead of widening the chip.
                Text(
                    device.name,
                    color = ucText,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
                Text(
                    device.protocol.badge,
                    color = ucTextMuted,
                    fontSize = 12.sp,
                    maxLines = 1,
                )
            }
        }
    }
}

/**
 * Equal-width source picker, one tile per [CastSource]; labels stay on one
 * line and ellipsize.
 */
@Composable
fun SourceTiles(source: CastSource, onSelect: (CastSource) -> Unit) {
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Tiles follow CastSource.entries, which is declaration order. With weight(1f) each entry
        // gets an equal share of the row, so adding an entry narrows every tile.
        CastSource.entries.forEach { tile ->
            val active = tile == source
            Column(
                modifier = Modifier
                    .weight(1f)
                    .clip(RoundedCornerShape(16.dp))
                    .background(if (active) ucRaised else ucSurface)
                    .border(
                        if (active) 1.5.dp else 1.dp,
                        if (active) ucAmber.copy(alpha = 0.7f) else ucLine,
                        RoundedCornerShape(16.dp),
                    )
                    .clickable { onSelect(tile) }
                    .padding(horizontal = 4.dp, vertical = 10.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Icon(
                    tile.icon, null, Modifier.size(22.dp),
                    if (active) ucAmber else ucTextSoft,
                )
                Spacer(Modifier.height(6.dp))
                // label is a string resource id, resolved here rather than stored as text on the
                // enum.
                Text(
                    stringResource(tile.label),
                    color = if (active) ucText else ucTextMuted,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
            }
        }
    }
}

/**
 * Bottom sheet with a button that opens the system cast flow.
 * [appOnly] only changes the title and body copy.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ScreenCastSheet(appOnly: Boolean, onOpenSystemCast: () -> Unit, onDismiss: () -> Unit) {
    // Swiping the sheet away calls onDismiss. The cast button calls only onOpenSystemCast, so the
    // caller decides whether the sheet also closes.
    ModalBottomSheet(onDismissRequest = onDismiss, containerColor = ucSurface) {
        Column(Modifier.padding(start = 24.dp, end = 24.dp, bottom = 32.dp)) {
            Text(
                stringResource(
                    if (appOnly) R.string.send_source_app_title else R.string.send_source_screen_title,
                ),
                color = ucText,
                fontSize = 22.sp,
                style = ucHeading,
            )
            Spacer(Modifier.height(8.dp))
            Text(
                stringResource(
                    if (appOnly) R.string.send_source_app_body else R.string.send_source_screen_body,
                ),
                color = ucTextSoft,
                fontSize = 15.sp,
            )
            Spacer(Modifier.height(20.dp))
            UcGlowButton(
                stringResource(R.string.send_open_system_cast),
                onOpenSystemCast,
                modifier = Modifier.fillMaxWidth(),
            )
            Spacer(Modifier.height(10.dp))
            Text(
                stringResource(R.string.send_source_screen_note),
                color = ucTextDim,
                fontSize = 12.sp,
            )
        }
    }
}

/** What step 2 sends: tiles in declaration order. */
enum class CastSource(val icon: ImageVector, val label: Int) {
    SCREEN(Icons.Default.ScreenShare, R.string.send_source_screen),
    APP(Icons.Default.Apps, R.string.send_source_app),
    FILE(Icons.Default.InsertDriveFile, R.string.send_source_file),
    LINK(Icons.Default.Link, R.string.send_source_link),
    EXAMPLES(Icons.Default.VideoLibrary, R.string.send_source_examples),
}

/** One icon per protocol family; Cast and Open Screen share theirs. */
fun protocolIcon(protocol: SenderProtocol): ImageVector = when (protocol) {
    // Any protocol not named in a branch falls through to the generic devices icon.
    SenderProtocol.CLICKSHARE -> Icons.Default.RadioButtonChecked
    SenderProtocol.GOOGLE_CAST, SenderProtocol.OPEN_SCREEN -> Icons.Default.Cast
    SenderProtocol.AIRPLAY -> Icons.Default.Airplay
    SenderProtocol.DLNA -> Icons.Default.Tv
    SenderProtocol.POWERPOINT_SLIDES -> Icons.Default.Slideshow
    else -> Icons.Default.Devices
}

/**
 * Uses the same grouping as protocolIcon: Cast and Open Screen share iris, and any unlisted
 * protocol gets the muted text colour, so the icon and colour fallbacks line up.
 */
fun protocolColor(protocol: SenderProtocol): Color = when (protocol) {
    SenderProtocol.CLICKSHARE -> ucError
    SenderProtocol.GOOGLE_CAST, SenderProtocol.OPEN_SCREEN -> ucIris
    SenderProtocol.AIRPLAY -> ucOrchid
    SenderProtocol.DLNA -> ucMint
    SenderProtocol.POWERPOINT_SLIDES -> ucAmber
    else -> ucTextMuted
}

/** The protocol's short tag in its colour. */
@Composable
fun ProtocolBadge(protocol: SenderProtocol) {
    // The background is the same tint at 14% alpha, matching the icon box in DeviceChips, while
    // the text uses the full tint.
    val tint = protocolColor(protocol)
    Text(
        protocol.badge,
        modifier = Modifier.clip(RoundedCornerShape(8.dp)).background(tint.copy(alpha = 0.14f))
            .padding(horizontal = 8.dp, vertical = 3.dp),
        color = tint, fontSize = 11.sp, fontWeight = FontWeight.Bold,
    )
}

/** 75_000 -> "1:15", 3_725_000 -> "1:02:05". */
fun formatMs(ms: Long): String {
    // Negative input is clamped to zero, so it shows as "0:00". Integer division drops partial
    // seconds, so 59_999 ms gives 59 s and "0:59".
    val s = ms.coerceAtLeast(0L) / 1000
    // Below one hour minutes are not zero-padded and can reach 59, e.g. 600_000 ms becomes
    // "10:00". From 3600 s the hours field is added and minutes come from s / 60 % 60.
    return if (s >= 3600) "%d:%02d:%02d".format(s / 3600, s / 60 % 60, s % 60) else "%d:%02d".format(s / 60, s % 60)
}

@Composable
fun DisconnectIcon() {
    // The content description comes from the close string, so screen readers announce the icon
    // even though it has no visible label.
    Icon(Icons.Default.LinkOff, stringResource(R.string.send_close), tint = ucError)
}

/** Adds a screen by its address; an empty address is refused, a blank port takes the protocol's default. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun ManualDeviceDialog(discovery: DeviceDiscoveryManager, onDismiss: () -> Unit) {
    // The context is captured so the confirm button can build the toast and read its string
    // outside composition.
    val context = LocalContext.current
    // The fields use remember, not rememberSaveable, so they start empty each time the dialog
    // enters composition and are lost on a configuration change.
    var ip by remember { mutableStateOf("") }
    var port by remember { mutableStateOf("") }
    var name by remember { mutableStateOf("") }
    // Google Cast is preselected, so confirming without touching the chips adds the device under
    // that protocol.
    var protocol by remember { mutableStateOf(SenderProtocol.GOOGLE_CAST) }
    // The confirm button is enabled only while ip is not blank. It passes port.toIntOrNull() ?: 0,
    // so an empty port, or one too long for an Int, arrives as 0. It then shows the toast and
    // calls onDismiss, in that order, right after addManualDevice returns.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(R.string.send_manual_title)) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(stringResource(R.string.send_manual_hint), fontSize = 13.sp)
                // The address is passed as typed, without trimming; the blank check only refuses
                // input that is empty or all whitespace.
                OutlinedTextField(ip, { ip = it }, singleLine = true, label = { Text(stringResource(R.string.send_manual_ip)) })
                // Every non-digit character is dropped, including ones pasted in, so the field
                // holds only digits and toIntOrNull can fail only on length.
                OutlinedTextField(port, { port = it.filter(Char::isDigit) }, singleLine = true,
                    label = { Text(stringResource(R.string.send_manual_port)) },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number))
                OutlinedTextField(name, { name = it }, singleLine = true, label = { Text(stringResource(R.string.send_manual_name)) })
                Text(stringResource(R.string.send_manual_protocol), fontSize = 13.sp)
                // FlowRow wraps the chips onto more lines when all protocols do not fit the dialog
                // width.
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    SenderProtocol.entries.forEach {
                        // Selection is single: tapping a chip replaces protocol, and only the chip
                        // equal to it is shown as selected.
                        FilterChip(protocol == it, { protocol = it }, label = { Text(it.badge) })
                    }
                }
            }
        },
        confirmButton = {
            TextButton(onClick = {
                discovery.addManualDevice(ip, port.toIntOrNull() ?: 0, name, protocol)
                Toast.makeText(context, context.getString(R.string.send_toast_device_added), Toast.LENGTH_SHORT).show()
                onDismiss()
            }, enabled = ip.isNotBlank()) { Text(stringResource(R.string.send_add)) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.send_cancel)) } },
    )
}
