/*
 * Shows the media card inside an AnimatedContent slot, rendering a UcCard that wraps MediaCardBody
 * with the values captured at construction. It renders only when the slot's flag is true and a
 * current media item also exists. Otherwise the slot stays empty.
 */
package com.telvovia.castreceiver.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import com.telvovia.castreceiver.player.CastMediaItem
import com.telvovia.castreceiver.player.CastPlayerManager
import com.telvovia.castreceiver.player.PlaybackState
import com.telvovia.castreceiver.ui.components.UcCard

/**
 * Content of the media card's AnimatedContent: the card for the current media,
 * or nothing when there is no media.
 */
class MediaCardContent(
    private val currentMedia: CastMediaItem?,
    private val durationMs: Long,
    private val currentPosMs: Long,
    private val playerManager: CastPlayerManager,
    private val onOpenFullscreen: () -> Unit,
    private val playbackState: PlaybackState,
    private val isMuted: Boolean,
) {
    @Composable
    operator fun AnimatedContentScope.invoke(hasMedia: Boolean) {
        // The flag is the AnimatedContent target state for this slot, so the slot for false stays
        // empty.
        if (!hasMedia) return
        // During the exit transition the outgoing slot still gets true, but the rebuilt object
        // already holds null media, so that slot renders nothing.
        val media = currentMedia ?: return
        UcCard(Modifier, true) {
            // All playback values and callbacks pass straight through. The non-null local is used
            // in place of the nullable property.
            MediaCardBody(
                currentMedia    = media,
                durationMs      = durationMs,
                currentPosMs    = currentPosMs,
                playbackState   = playbackState,
                isMuted         = isMuted,
                playerManager   = playerManager,
                onOpenFullscreen = onOpenFullscreen,
            )
        }
    }
}
