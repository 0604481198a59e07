/*
 * Defines fixed test streams for sending. Each one has title and description resource ids, a
 * playable URL, a duration label and an icon, and TEST_PRESETS keeps them in a fixed order.
 */
package com.telvovia.castreceiver.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Movie
import androidx.compose.material.icons.filled.Stream
import androidx.compose.ui.graphics.vector.ImageVector
import com.telvovia.castreceiver.R

/** Stream de prueba predefinido. */
internal data class TestStreamPreset(
    val title: Int,
    val description: Int,
    val url: String,
    val durationText: String,
    val icon: ImageVector,
)

/**
 * durationText is a ready-made minutes:seconds label and is not parsed here. The two HLS playlists
 * (.m3u8) use the Stream icon, and the two MP4 files use the Movie icon.
 */
internal val TEST_PRESETS = listOf(
    TestStreamPreset(R.string.send_preset_bbb_title, R.string.send_preset_bbb_desc,
        "https://test-streams.mux.dev/x36xhzz/x36xhzz.m3u8", "9:56", Icons.Default.Stream),
    TestStreamPreset(R.string.send_preset_bipbop_title, R.string.send_preset_bipbop_desc,
        "https://devstreaming-cdn.apple.com/videos/streaming/examples/bipbop_16x9/bipbop_16x9_variant.m3u8", "30:00", Icons.Default.Stream),
    TestStreamPreset(R.string.send_preset_sintel_title, R.string.send_preset_sintel_desc,
        "https://commondatastorage.googleapis.com/gtv-videos-bucket/sample/Sintel.mp4", "14:48", Icons.Default.Movie),
    TestStreamPreset(R.string.send_preset_tos_title, R.string.send_preset_tos_desc,
        "https://commondatastorage.googleapis.com/gtv-videos-bucket/sample/TearsOfSteel.mp4", "12:14", Icons.Default.Movie),
)
