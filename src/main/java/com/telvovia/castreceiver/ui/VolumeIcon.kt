/*
 * Chooses a speaker icon, a content description and a tint from the mute flag and volume, reading
 * both States during composition so it redraws when either changes.
 */
package com.telvovia.castreceiver.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.VolumeOff
import androidx.compose.material.icons.automirrored.filled.VolumeUp
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.telvovia.castreceiver.R
import com.telvovia.castreceiver.ui.theme.ucAmber
import com.telvovia.castreceiver.ui.theme.ucText

internal class VolumeIcon(
    private val isMuted: State<Boolean>,
    private val volume: State<Float>,
) {
    @Composable
    operator fun invoke() {

        // A near-zero volume is shown as muted too
        val vector = if (!isMuted.value && !(volume.value <= 0.01f))
            // The test uses <=, so volume 0.01 still shows VolumeOff and 0.011 is the first level
            // with VolumeUp.
            Icons.AutoMirrored.Filled.VolumeUp
        else Icons.AutoMirrored.Filled.VolumeOff
        // Description and tint follow only isMuted: unmuted at volume 0 shows VolumeOff yet uses
        // send_cd_mute and the ucText colour.
        val description = stringResource(
            id = (if (isMuted.value) R.string.send_cd_unmute else R.string.send_cd_mute)
        )
        val tint = if (isMuted.value) ucAmber else ucText
        Icon(vector, description, Modifier.size(22.dp), tint = tint)
    }
}
