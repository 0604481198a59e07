/*
 * Draws the now-playing card from values the caller passes in. It shows a label, the title (at
 * most two lines, cut with an ellipsis) and the protocol. A seek slider with position and duration
 * clocks appears only when the duration is positive. Every control calls CastPlayerManager
 * directly: dragging seeks, the round button plays or pauses, and the other buttons stop and
 * toggle mute. Fullscreen is left to the caller's callback. The card keeps no state of its own, so
 * it changes only when the caller recomposes it with new values.
 */
package com.telvovia.castreceiver.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Fullscreen
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.telvovia.castreceiver.R
import com.telvovia.castreceiver.player.CastMediaItem
import com.telvovia.castreceiver.player.CastPlayerManager
import com.telvovia.castreceiver.player.PlaybackState
import com.telvovia.castreceiver.ui.theme.ucAmber
import com.telvovia.castreceiver.ui.theme.ucHeading
import com.telvovia.castreceiver.ui.theme.ucLine
import com.telvovia.castreceiver.ui.theme.ucMint
import com.telvovia.castreceiver.ui.theme.ucText
import com.telvovia.castreceiver.ui.theme.ucTextMuted
import com.telvovia.castreceiver.ui.theme.ucTextSoft

/** What the receiver plays now: title, source, position and the controls that act on [playerManager]. */
@Composable
fun MediaCardBody(
    currentMedia: CastMediaItem,
    durationMs: Long,
    currentPosMs: Long,
    playbackState: PlaybackState,
    isMuted: Boolean,
    playerManager: CastPlayerManager,
    onOpenFullscreen: () -> Unit,
) {
    Column {
        Text(stringResource(R.string.main_now_playing), color = ucMint, fontSize = 12.sp)
        Text(currentMedia.title, color = ucText, fontSize = 19.sp, style = ucHeading, maxLines = 2,
            overflow = TextOverflow.Ellipsis)
        Text(currentMedia.protocol, color = ucTextMuted, fontSize = 13.sp, maxLines = 1)
        // A duration of zero or less hides the slider and both clocks, so the slider never gets an
        // empty 0f..0f range.
        if (durationMs > 0) {
            // The value is clamped into 0..duration, so a position reported past the end still
            // fits the range. onValueChange seeks on every drag step, not only on release, and
            // truncates the float to whole milliseconds.
            Slider(
                value = currentPosMs.coerceIn(0, durationMs).toFloat(),
                onValueChange = { playerManager.seekTo(it.toLong()) },
                valueRange = 0f..durationMs.toFloat(),
                colors = SliderDefaults.colors(thumbColor = ucAmber, activeTrackColor = ucAmber, inactiveTrackColor = ucLine),
            )
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                Text(clock(currentPosMs), color = ucTextSoft, fontSize = 12.sp)
                Text(clock(durationMs), color = ucTextSoft, fontSize = 12.sp)
            }
        }
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // The state is the one passed at this composition. Only PLAYING pauses; any other
            // state calls play.
            IconButton(onClick = {
                if (playbackState == PlaybackState.PLAYING) playerManager.pause() else playerManager.play()
            }) {
                Box(Modifier.size(44.dp).background(ucAmber, CircleShape), contentAlignment = Alignment.Center) {
                    PlayPauseIcon(playbackState)()
                }
            }
            Spacer(Modifier.width(4.dp))
            IconButton(onClick = { playerManager.stop() }) {
                Icon(Icons.Filled.Stop, stringResource(R.string.main_cd_stop), tint = ucTextSoft)
            }
            // The new value is the opposite of isMuted as passed in, so the icon and the action
            // follow the same flag.
            IconButton(onClick = { playerManager.setMuted(!isMuted) }) { MuteIcon(isMuted)() }
            // The weighted spacer takes the free width, so the fullscreen button sits at the far
            // end of the row.
            Spacer(Modifier.weight(1f))
            IconButton(onClick = onOpenFullscreen) {
                Icon(Icons.Filled.Fullscreen, stringResource(R.string.main_fullscreen), tint = ucTextSoft)
            }
        }
    }
}

/**
 * Integer division drops the milliseconds, so 59 999 ms shows "0:59". Under an hour the minutes
 * are not padded: 605 000 ms gives "10:05". From an hour up the hours come first, so 3 725 000 ms
 * gives s = 3725 and "1:02:05".
 */
private fun clock(ms: Long): String {
    val s = ms / 1000
    return if (s >= 3600) "%d:%02d:%02d".format(s / 3600, s / 60 % 60, s % 60) else "%d:%02d".format(s / 60, s % 60)
}
