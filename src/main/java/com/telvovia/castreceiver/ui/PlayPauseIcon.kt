/*
 * Holds two play/pause icon renderers at 30 dp in the ink tint. One takes the receiver's
 * PlaybackState. The other takes an observable Boolean and uses its own set of description
 * strings.
 */
package com.telvovia.castreceiver.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.telvovia.castreceiver.R
import com.telvovia.castreceiver.player.PlaybackState
import com.telvovia.castreceiver.ui.theme.ucInk

/** Play/pause icon for the media card controls, chosen by [playbackState]. */
class PlayPauseIcon(private val playbackState: PlaybackState) {
    @Composable
    operator fun invoke() {
        // Only PLAYING shows the pause icon. Every other PlaybackState value shows play.
        val isPlaying = playbackState == PlaybackState.PLAYING
        val vec = if (isPlaying) Icons.Default.Pause else Icons.Default.PlayArrow
        val cd = if (isPlaying) {
            stringResource(R.string.main_cd_pause)
        } else {
            stringResource(R.string.main_cd_play)
        }
        Icon(
            imageVector        = vec,
            contentDescription = cd,
            modifier           = Modifier.size(30.dp),
            tint               = ucInk,
        )
    }
}

/**
 * Holds a State rather than a plain Boolean, so reading value inside invoke subscribes this
 * composable to later changes.
 */
internal class SenderPlayPauseIcon(
    private val isPlaying: State<Boolean>,
) {
    @Composable
    operator fun invoke() {

        // value is read here and again for the description. Both reads happen in the same
        // composition, so the icon and its text stay consistent.
        val vector = if (isPlaying.value) Icons.Default.Pause else Icons.Default.PlayArrow
        // Uses the send_cd strings, not the main_cd strings that PlayPauseIcon uses.
        val description = stringResource(
            id = (if (isPlaying.value) R.string.send_cd_pause else R.string.send_cd_play)
        )
        Icon(vector, description, Modifier.size(30.dp), tint = ucInk)
    }
}
