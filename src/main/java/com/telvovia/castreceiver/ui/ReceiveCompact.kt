/*
 * Renders the receiver's main-screen controls in Compose: a status bar for the receive switch and
 * device name, a grid of receive methods, and a numbered instruction step. Both public composables
 * hold no receive state of their own. They draw from the flags and strings the caller passes in,
 * and they report taps through callbacks. The grid keeps one piece of local state, the key of the
 * tapped tile. While that key matches an entry in the list, a bottom sheet shows that entry's
 * description, three setup steps and its details line. The browser-cast banner launches
 * BrowserCastActivity directly rather than going through a callback.
 */
package com.telvovia.castreceiver.ui

import android.content.Intent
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
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Airplay
import androidx.compose.material.icons.filled.Cast
import androidx.compose.material.icons.filled.Dvr
import androidx.compose.material.icons.filled.Language
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.PlayCircleOutline
import androidx.compose.material.icons.filled.ScreenShare
import androidx.compose.material.icons.filled.Slideshow
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telvovia.castreceiver.R
import com.telvovia.castreceiver.ui.components.UcBeacon
import com.telvovia.castreceiver.ui.components.UcStatusDot
import com.telvovia.castreceiver.ui.theme.ucAmber
import com.telvovia.castreceiver.ui.theme.ucGlowBrush
import com.telvovia.castreceiver.ui.theme.ucHeading
import com.telvovia.castreceiver.ui.theme.ucInk
import com.telvovia.castreceiver.ui.theme.ucLine
import com.telvovia.castreceiver.ui.theme.ucMint
import com.telvovia.castreceiver.ui.theme.ucOrchid
import com.telvovia.castreceiver.ui.theme.ucRaised
import com.telvovia.castreceiver.ui.theme.ucSky
import com.telvovia.castreceiver.ui.theme.ucSurface
import com.telvovia.castreceiver.ui.theme.ucText
import com.telvovia.castreceiver.ui.theme.ucTextDim
import com.telvovia.castreceiver.ui.theme.ucTextMuted
import com.telvovia.castreceiver.ui.theme.ucTextSoft
import com.telvovia.castreceiver.ui.theme.ucGlow

/**
 * Shows whether receiving is on, under which name and at which address, with a switch to change
 * it. Every enabled-dependent color and text is chosen inline from the one enabled flag.
 */
@Composable
fun ReceiveStatusBar(
    enabled: Boolean,
    deviceName: String,
    localIp: String,
    onToggle: (Boolean) -> Unit,
    onRename: () -> Unit
) {
    // The whole bar swaps between ucRaised and ucSurface, so the card itself looks lifted while
    // receiving. The clip comes before background and border so both follow the same 26dp rounded
    // shape.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(26.dp))
            .background(if (enabled) ucRaised else ucSurface)
            .border(1.dp, ucLine, RoundedCornerShape(26.dp))
            .padding(start = 8.dp, top = 8.dp, end = 16.dp, bottom = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The beacon takes the same enabled flag as the rest of the bar, so its active look always
        // agrees with the switch position.
        UcBeacon(active = enabled, size = 76.dp)
        Spacer(Modifier.width(8.dp))

        // weight(1f) gives this text column all the width left between the fixed-size beacon and
        // the switch, so long texts truncate instead of pushing the switch off the row.
        Column(modifier = Modifier.weight(1f)) {
            // The label above the name flips between the visible and invisible strings; the name
            // row below stays tappable in both states.
            Text(
                if (enabled) stringResource(R.string.main_visible_as) else stringResource(R.string.main_invisible),
                color = if (enabled) ucTextMuted else ucTextDim,
                fontSize = 12.sp,
                maxLines = 1
            )
            // Clipping before clickable keeps the press ripple inside the 8dp rounded corners.
            // onClickLabel gives accessibility services a spoken action, since the edit icon has
            // no content description.
            Row(
                verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier
                    .clip(RoundedCornerShape(8.dp))
                    .clickable(onClickLabel = stringResource(R.string.main_rename_action), onClick = onRename)
            ) {
                // weight(1f, fill = false) lets a long name shrink and end in an ellipsis so the
                // edit icon stays on screen. A short name keeps its natural width, so the icon
                // sits right after it rather than at the far edge.
                Text(
                    deviceName,
                    color = if (enabled) ucText else ucTextSoft,
                    fontSize = 21.sp,
                    style = ucHeading,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    modifier = Modifier.weight(1f, fill = false)
                )
                Spacer(Modifier.width(6.dp))
                Icon(
                    Icons.Outlined.Edit,
                    contentDescription = null,
                    tint = ucTextMuted,
                    modifier = Modifier.size(16.dp)
                )
            }
            // The address appears only while enabled; when off, the short off message takes its
            // place.
            Text(
                if (enabled) localIp else stringResource(R.string.main_receive_off_short),
                color = ucTextMuted,
                fontSize = 12.sp,
                maxLines = 1
            )
        }

        // The switch reports the requested value to onToggle but does not flip itself; it moves
        // only when the caller recomposes with a new enabled value.
        Switch(
            checked = enabled,
            onCheckedChange = onToggle,
            thumbContent = {
                Icon(
                    Icons.Filled.Cast,
                    contentDescription = null,
                    modifier = Modifier.size(SwitchDefaults.IconSize)
                )
            },
            colors = SwitchDefaults.colors(
                checkedThumbColor = ucInk,
                checkedTrackColor = ucAmber,
                checkedIconColor = ucAmber,
                uncheckedThumbColor = ucTextMuted,
                uncheckedTrackColor = ucInk,
                uncheckedBorderColor = ucLine
            )
        )
    }
}

/**
 * Lists the receive methods as tiles and opens a detail sheet for the tapped one. It needs the
 * experimental opt-in because ModalBottomSheet is marked experimental in Material 3.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ReceiveWaysGrid(
    enabled: Boolean,
    castOn: Boolean,
    airplayOn: Boolean,
    dlnaOn: Boolean,
    mirrorOn: Boolean,
    presentOn: Boolean,
    castDetails: String,
    deviceName: String,
    onPlayTestVideo: () -> Unit
) {
    // List order fixes grid placement: with chunked(3), the first three entries form the top row.
    // Each tile is active only when the master switch and its own flag are both on. The fcast
    // entry has no separate flag and follows enabled alone.
    val ways = listOf(
        ReceiveWay("cast", R.string.main_way_cast, R.string.main_gc_desc, Icons.Filled.Cast, ucAmber, enabled && castOn, castDetails),
        ReceiveWay("airplay", R.string.main_way_airplay, R.string.main_airplay_desc, Icons.Filled.Airplay, ucSky, enabled && airplayOn, stringResource(R.string.main_airplay_ports)),
        ReceiveWay("dlna", R.string.main_way_dlna, R.string.main_dlna_desc, Icons.Filled.Dvr, ucMint, enabled && dlnaOn, stringResource(R.string.main_dlna_ports)),
        ReceiveWay("mirror", R.string.main_mirroring, R.string.main_mirroring_desc, Icons.Filled.ScreenShare, ucOrchid, enabled && mirrorOn, "Miracast RTSP 7236"),
        ReceiveWay("present", R.string.main_presenting, R.string.main_presenting_desc, Icons.Filled.Slideshow, ucGlow, enabled && presentOn, stringResource(R.string.main_presenting_ports)),
        ReceiveWay("fcast", R.string.main_way_fcast, R.string.main_fcast_desc, Icons.Filled.PlayCircleOutline, ucAmber, enabled, stringResource(R.string.main_fcast_ports))
    )
    // Holds the key of the tile whose sheet is open, with null meaning no sheet. rememberSaveable
    // keeps this String? across configuration changes, so an open sheet reopens after rotation.
    val (selectedWay, setSelectedWay) = rememberSaveable { mutableStateOf<String?>(null) }

    // The context is read here during composition because the click lambda below cannot call
    // LocalContext itself.
    val context = LocalContext.current
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(24.dp))
                .background(ucGlowBrush)
                .clickable {
                    // An explicit Intent to BrowserCastActivity, started from the composition's
                    // context; no result is expected back.
                    context.startActivity(
                        Intent(context, BrowserCastActivity::class.java)
                    )
                }
                .padding(horizontal = 18.dp, vertical = 16.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Box(
                Modifier
                    .size(44.dp)
                    .clip(RoundedCornerShape(14.dp))
                    .background(ucInk.copy(alpha = 0.12f)),
                contentAlignment = Alignment.Center
            ) {
                Icon(
                    Icons.Filled.Language,
                    contentDescription = null,
                    tint = ucInk,
                    modifier = Modifier.size(24.dp)
                )
            }
            Spacer(Modifier.width(14.dp))
            Column(Modifier.weight(1f)) {
                Text(
                    stringResource(R.string.main_browser_cast),
                    color = ucInk,
                    fontSize = 18.sp,
                    style = ucHeading
                )
                Text(
                    stringResource(R.string.main_browser_cast_desc),
                    color = ucInk.copy(alpha = 0.75f),
                    fontSize = 13.sp,
                    maxLines = 2
                )
            }
        }

        // chunked(3) turns the six entries into two full rows. If the list length were not a
        // multiple of three, the last row would hold fewer tiles, and weight(1f) would stretch
        // them wider than the others.
        ways.chunked(3).forEach { rowWays ->
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                // Tapping a tile only records its key; the sheet below appears on the
                // recomposition that follows.
                rowWays.forEach { way ->
                    Column(
                        modifier = Modifier
                            .weight(1f)
                            .clip(RoundedCornerShape(20.dp))
                            .background(ucSurface)
                            .border(1.dp, ucLine, RoundedCornerShape(20.dp))
                            .clickable { setSelectedWay(way.key) }
                            .padding(12.dp)
                    ) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // The icon chip uses the way's color at 0.16 alpha when active and
                            // 0.06 when inactive. The icon tint falls back to ucTextDim when
                            // inactive, so an off method reads as muted while keeping its hue
                            // faintly.
                            Box(
                                Modifier
                                    .size(34.dp)
                                    .clip(RoundedCornerShape(11.dp))
                                    .background(way.color.copy(alpha = if (way.active) 0.16f else 0.06f)),
                                contentAlignment = Alignment.Center
                            ) {
                                Icon(way.icon, contentDescription = null, tint = if (way.active) way.color else ucTextDim, modifier = Modifier.size(19.dp))
                            }
                            // The weighted spacer pushes the status dot to the tile's right edge
                            // regardless of tile width.
                            Spacer(Modifier.weight(1f))
                            UcStatusDot(active = way.active, size = 7.dp)
                        }
                        Spacer(Modifier.height(8.dp))
                        Text(
                            stringResource(way.title),
                            color = if (way.active) ucText else ucTextSoft,
                            fontSize = 13.sp,
                            fontWeight = FontWeight.Bold,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                    }
                }
            }
        }

        // Test video button below the grid rows.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(CircleShape)
                .clickable(onClick = onPlayTestVideo)
                .padding(vertical = 8.dp),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(Icons.Filled.PlayArrow, contentDescription = null, tint = ucTextMuted, modifier = Modifier.size(18.dp))
            Spacer(Modifier.width(6.dp))
            Text(stringResource(R.string.main_play_test_video), color = ucTextMuted, fontSize = 14.sp, fontWeight = FontWeight.Bold)
        }
    }

    // The selected key is resolved against the freshly built list on every recomposition. A null
    // key, or a key that matches no entry, shows no sheet.
    val currentWay = ways.firstOrNull { it.key == selectedWay }
    if (currentWay != null) {
        // Dismissing the sheet by swiping or tapping outside clears the saved key, which removes
        // the sheet on the next recomposition.
        ModalBottomSheet(
            onDismissRequest = { setSelectedWay(null) },
            containerColor = ucSurface
        ) {
            Column(Modifier.padding(start = 24.dp, end = 24.dp, bottom = 32.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(
                        currentWay.icon,
                        contentDescription = null,
                        tint = currentWay.color,
                        modifier = Modifier.size(26.dp)
                    )
                    Spacer(Modifier.width(12.dp))
                    Text(
                        stringResource(currentWay.title),
                        color = ucText,
                        fontSize = 22.sp,
                        style = ucHeading,
                        modifier = Modifier.weight(1f)
                    )
                    // The dot uses the same combined active value as the tile, so the sheet and
                    // the grid agree.
                    UcStatusDot(active = currentWay.active)
                }
                Spacer(Modifier.height(8.dp))
                Text(
                    stringResource(currentWay.desc),
                    color = ucTextSoft,
                    fontSize = 15.sp
                )
                Spacer(Modifier.height(18.dp))
                // The three steps are the same for every way. Only the third varies, by formatting
                // deviceName into its title.
                InstructionStep("1", stringResource(R.string.main_step1_title), stringResource(R.string.main_step1_desc))
                Spacer(Modifier.height(12.dp))
                InstructionStep("2", stringResource(R.string.main_step2_title), stringResource(R.string.main_step2_desc))
                Spacer(Modifier.height(12.dp))
                InstructionStep("3", stringResource(R.string.main_step3_title, deviceName), stringResource(R.string.main_step3_desc))
                Spacer(Modifier.height(18.dp))
                // The details string comes from the entry. For cast it is the caller's
                // castDetails; for mirror it is a fixed literal; the rest come from string
                // resources.
                Text(currentWay.details, color = ucTextDim, fontSize = 12.sp)
            }
        }
    }
}

/** One numbered step of a receive way's instructions. */
@Composable
private fun InstructionStep(number: String, title: String, desc: String) {
    Row(verticalAlignment = Alignment.Top) {
        // The badge is a 28dp circle filled with amber at 0.16 alpha, holding the number in solid
        // amber.
        Box(
            Modifier.size(28.dp).clip(CircleShape).background(ucAmber.copy(alpha = 0.16f)),
            contentAlignment = Alignment.Center
        ) {
            Text(number, color = ucAmber, fontSize = 14.sp, fontWeight = FontWeight.Bold)
        }
        Spacer(Modifier.width(12.dp))
        // weight(1f) lets the text column take the remaining width and wrap inside it rather than
        // overflow the row.
        Column(Modifier.weight(1f)) {
            Text(title, color = ucText, fontSize = 15.sp, fontWeight = FontWeight.Bold)
            Text(desc, color = ucTextMuted, fontSize = 13.sp)
        }
    }
}
