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
import com.telvovia.castreceiver.ui.theme.ucInk

/**
 * Shows the action a tap will take: Pause while playing, Play otherwise.
 */
internal class PlayPauseIcon(
    private val isPlaying: State<Boolean>,
) {
    @Composable
    operator fun invoke() {

        val vector = if (isPlaying.value) Icons.Default.Pause else Icons.Default.PlayArrow
        // The description follows the same flag as the icon, so spoken and shown actions always
        // match.
        val s = stringResource(
            id = (if (isPlaying.value) R.string.send_cd_pause else R.string.send_cd_play)
        )
        Icon(vector, s, Modifier.size(30.dp), tint = ucInk)
    }
}
