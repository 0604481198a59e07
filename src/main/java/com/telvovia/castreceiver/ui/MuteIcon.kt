/*
 * Draws the speaker icon for the mute control, picking the vector, accessibility text and tint
 * from the single muted flag fixed at construction.
 */
package com.telvovia.castreceiver.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.VolumeOff
import androidx.compose.material.icons.automirrored.filled.VolumeUp
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.telvovia.castreceiver.R
import com.telvovia.castreceiver.ui.theme.ucGlow
import com.telvovia.castreceiver.ui.theme.ucTextSoft

/** Mute/unmute icon for the media card controls, highlighted while muted. */
class MuteIcon(private val isMuted: Boolean) {
    @Composable
    operator fun invoke() {
        // The vector shows the current state: a crossed-out speaker while muted.
        val vec = if (isMuted) Icons.AutoMirrored.Filled.VolumeOff
                  else         Icons.AutoMirrored.Filled.VolumeUp
        // The description follows the opposite pairing: when muted it uses the unmute string, and
        // otherwise the mute string.
        val cd = if (isMuted) {
            stringResource(R.string.main_cd_unmute)
        } else {
            stringResource(R.string.main_cd_mute)
        }
        // Only the tint changes the emphasis. No size is set, so the Icon default applies.
        Icon(
            vec,
            contentDescription = cd,
            tint               = if (isMuted) ucGlow else ucTextSoft,
        )
    }
}
