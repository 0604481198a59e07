// Stand-in for media3-exoplayer-hls, which no registry here serves. DefaultMediaSourceFactory loads
// HlsMediaSource.Factory by reflection for every HLS item; without it the player throws on the main
// thread. This stand-in plays no HLS: it hands the item to the progressive source, so an HLS link
// ends in a playback error instead of a crash.
package androidx.media3.exoplayer.hls

import androidx.annotation.OptIn
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.DataSource
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.source.ProgressiveMediaSource

@OptIn(UnstableApi::class)
class HlsMediaSource {
    class Factory(dataSourceFactory: DataSource.Factory) : MediaSource.Factory by ProgressiveMediaSource.Factory(dataSourceFactory)
}
