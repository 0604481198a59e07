/*
 * Builds the dashboard list entry for the media card. Each composition wraps the latest values in
 * a MediaCardContent, then lets AnimatedContent switch between an empty slot and the card, keyed
 * on whether media is present.
 */
package com.telvovia.castreceiver.ui

import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.telvovia.castreceiver.player.CastMediaItem
import com.telvovia.castreceiver.player.CastPlayerManager
import com.telvovia.castreceiver.player.PlaybackState

/**
 * Media card item in the dashboard list: animates via [AnimatedContent] between
 * no card and the card for the current media.
 */
class MediaCardItem(
    private val currentMedia: CastMediaItem?,
    private val durationMs: Long,
    private val currentPosMs: Long,
    private val playerManager: CastPlayerManager,
    private val onOpenFullscreen: () -> Unit,
    private val playbackState: PlaybackState,
    private val isMuted: Boolean,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        // A new instance is created on every recomposition, so the slots of an ongoing transition
        // read the current values rather than the ones from when the transition began.
        val content = MediaCardContent(
            currentMedia     = currentMedia,
            durationMs       = durationMs,
            currentPosMs     = currentPosMs,
            playerManager    = playerManager,
            onOpenFullscreen = onOpenFullscreen,
            playbackState    = playbackState,
            isMuted          = isMuted,
        )
        // The target is a Boolean, so only null-to-media and media-to-null changes animate.
        // Switching from one media item to another keeps true and updates the card in place.
        AnimatedContent(
            targetState = currentMedia != null,
            label       = "media_card",
        ) { active -> with(content) { invoke(active) } }
    }
}
