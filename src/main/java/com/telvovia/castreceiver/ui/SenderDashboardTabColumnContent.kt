package com.telvovia.castreceiver.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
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
import androidx.compose.material.icons.automirrored.rounded.VolumeOff
import androidx.compose.material.icons.automirrored.rounded.VolumeUp
import androidx.compose.material.icons.rounded.Forward30
import androidx.compose.material.icons.rounded.Pause
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material.icons.rounded.Replay10
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.telvovia.castreceiver.R
import com.telvovia.castreceiver.core.sender.DiscoveredDevice
import com.telvovia.castreceiver.core.sender.MediaSenderManager
import com.telvovia.castreceiver.ui.theme.ucAmber
import com.telvovia.castreceiver.ui.theme.ucGlow
import com.telvovia.castreceiver.ui.theme.ucGlowBrush
import com.telvovia.castreceiver.ui.theme.ucLine
import com.telvovia.castreceiver.ui.theme.ucMint
import com.telvovia.castreceiver.ui.theme.ucSky
import com.telvovia.castreceiver.ui.theme.ucText
import com.telvovia.castreceiver.ui.theme.ucTextMuted

/**
 * Draws the now-playing panel for a sender session. Each value comes in as State and is read here,
 * so changes recompose this content.
 */
@Composable
fun ColumnScope.SenderDashboardTabColumnContent(
    currentDevice: DiscoveredDevice,
    senderManager: MediaSenderManager,
    isPlayingDelegate: State<Boolean>,
    isConnectingDelegate: State<Boolean>,
    activeTitleDelegate: State<String>,
    durationMsDelegate: State<Long>,
    positionMsDelegate: State<Long>,
    isMutedDelegate: State<Boolean>,
    volumeDelegate: State<Float>,
) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(18.dp),
    ) {
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                Box(
                    modifier = Modifier
                        .size(10.dp)
                        .clip(CircleShape)
                        .background(if (isPlayingDelegate.value) ucMint else ucAmber),
                )
                Text(
                    text = stringResource(
                        when {
                            // Connecting wins over playing for the label, but the dot and label
                            // colour follow only the playing flag.
                            isConnectingDelegate.value -> R.string.send_status_connecting
                            isPlayingDelegate.value -> R.string.send_status_playing
                            else -> R.string.send_status_paused
                        },
                    ),
                    color = if (isPlayingDelegate.value) ucMint else ucAmber,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Bold,
                )
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                FreeTimeChip(LocalOpenPremium.current)
                ProtocolBadge(currentDevice.protocol)
            }
        }
        Spacer(modifier = Modifier.height(10.dp))
        val title: CharSequence = activeTitleDelegate.value
        // An empty title falls back to a generic stream label, so the headline line is never
        // blank.
        val dashboardTitle = if (title.isEmpty()) {
            stringResource(R.string.send_media_stream)
        } else {
            title.toString()
        }
        Text(dashboardTitle, color = ucText, fontSize = 16.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
        Text(stringResource(R.string.send_on_device, currentDevice.name), color = ucTextMuted, fontSize = 12.sp)
        Spacer(modifier = Modifier.height(14.dp))

        // A duration of zero or less shows an indeterminate bar, because the slider needs a
        // non-empty range to draw a thumb.
        if (durationMsDelegate.value > 0) {
            // Each drag step calls seekTo with the new position in milliseconds. The shown value
            // is kept within 0..duration, so a position of 125 000 ms against 120 000 ms puts the
            // thumb at the end.
            Slider(
                value = positionMsDelegate.value.coerceIn(0L, durationMsDelegate.value).toFloat(),
                onValueChange = { senderManager.seekTo(it.toLong()) },
                modifier = Modifier.fillMaxWidth(),
                valueRange = 0f..durationMsDelegate.value.toFloat(),
                colors = SliderDefaults.colors(thumbColor = ucAmber, activeTrackColor = ucGlow, inactiveTrackColor = ucLine),
            )
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                Text(formatMs(positionMsDelegate.value), color = ucTextMuted, fontSize = 11.sp)
                Text(formatMs(durationMsDelegate.value), color = ucTextMuted, fontSize = 11.sp)
            }
        } else {
            LinearProgressIndicator(modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp), color = ucMint, trackColor = ucLine)
        }

        Spacer(modifier = Modifier.height(12.dp))
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly, verticalAlignment = Alignment.CenterVertically) {
            // Rewind is clamped at zero, so at 4 000 ms it seeks to 0 rather than -6 000.
            IconButton(onClick = { senderManager.seekTo((positionMsDelegate.value - 10_000L).coerceAtLeast(0L)) }) {
                Icon(imageVector = Icons.Rounded.Replay10, contentDescription = null, tint = Color.White, modifier = Modifier.size(32.dp))
            }
            // The play flag is read when the button is clicked, so the button pauses while playing
            // and plays otherwise.
            FilledIconButton(
                onClick = { if (isPlayingDelegate.value) senderManager.pause() else senderManager.play() },
                modifier = Modifier.size(60.dp).background(ucGlowBrush, CircleShape),
                colors = IconButtonDefaults.filledIconButtonColors(containerColor = Color.Transparent),
            ) {
                Icon(
                    imageVector = if (isPlayingDelegate.value) Icons.Rounded.Pause else Icons.Rounded.PlayArrow,
                    contentDescription = stringResource(if (isPlayingDelegate.value) R.string.send_cd_pause else R.string.send_cd_play),
                    tint = Color.Black,
                    modifier = Modifier.size(34.dp),
                )
            }
            // Forward adds 30 000 ms with no upper bound applied here, so 95 000 ms of 120 000 ms
            // requests 125 000 ms.
            IconButton(onClick = { senderManager.seekTo(positionMsDelegate.value + 30_000L) }) {
                Icon(imageVector = Icons.Rounded.Forward30, contentDescription = null, tint = Color.White, modifier = Modifier.size(32.dp))
            }
            Button(
                onClick = { senderManager.stop() },
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(containerColor = ucLine),
                contentPadding = PaddingValues(horizontal = 14.dp, vertical = 8.dp),
            ) { Text(stringResource(R.string.common_stop), color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.Bold) }
        }

        Spacer(modifier = Modifier.height(14.dp))
        HorizontalDivider(color = ucLine.copy(alpha = 0.5f))
        Spacer(modifier = Modifier.height(10.dp))

        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = { senderManager.toggleMute() }) {
                Icon(
                    imageVector = if (isMutedDelegate.value || volumeDelegate.value <= 0.01f) Icons.AutoMirrored.Rounded.VolumeOff else Icons.AutoMirrored.Rounded.VolumeUp,
                    contentDescription = null,
                    tint = ucAmber,
                )
            }
            // While muted, the slider shows 0 without changing the stored volume, so unmuting
            // brings back the earlier level.
            Slider(
                value = if (isMutedDelegate.value) 0f else volumeDelegate.value,
                onValueChange = {
                    // Moving the volume slider unmutes first
                    if (isMutedDelegate.value) senderManager.setMuted(false)
                    senderManager.setVolume(it)
                },
                modifier = Modifier.weight(1f),
                valueRange = 0f..1f,
                colors = SliderDefaults.colors(thumbColor = ucSky, activeTrackColor = ucSky, inactiveTrackColor = ucLine),
            )
            Spacer(modifier = Modifier.width(6.dp))
            // The fixed width keeps the slider length steady as the label switches between a
            // percentage and the muted text. The percentage is truncated: 0.456 shows as 45%.
            Text(
                text = if (isMutedDelegate.value) stringResource(R.string.send_muted) else "${(volumeDelegate.value * 100).toInt()}%",
                color = if (isMutedDelegate.value) ucAmber else ucTextMuted,
                fontSize = 11.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.width(52.dp),
                textAlign = TextAlign.End,
            )
        }
    }
}
