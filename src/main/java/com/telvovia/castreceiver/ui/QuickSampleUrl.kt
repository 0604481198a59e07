/*
 * Describes the sample links offered on the Link tab, and how one is shown and picked. Each
 * QuickSampleUrl pairs a category string, string resource ids for its title and description, a
 * URL, and an icon with its tint. QUICK_SAMPLE_URLS holds the fixed list. SampleUrlLabel draws one
 * entry as an icon next to two single-line texts. HandleSampleClick copies an entry into the
 * caller's address and title states, resolving the title id through the Context.
 */
package com.telvovia.castreceiver.ui

import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.Language
import androidx.compose.material.icons.filled.LiveTv
import androidx.compose.material.icons.filled.Movie
import androidx.compose.material.icons.filled.Radio
import androidx.compose.material.icons.filled.SmartDisplay
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telvovia.castreceiver.R
import com.telvovia.castreceiver.ui.theme.ucAmber
import com.telvovia.castreceiver.ui.theme.ucError
import com.telvovia.castreceiver.ui.theme.ucIris
import com.telvovia.castreceiver.ui.theme.ucMint
import com.telvovia.castreceiver.ui.theme.ucOrchid
import com.telvovia.castreceiver.ui.theme.ucSky
import com.telvovia.castreceiver.ui.theme.ucText
import com.telvovia.castreceiver.ui.theme.ucTextMuted
import androidx.compose.ui.graphics.vector.ImageVector

/** Un enlace de prueba. */
internal data class QuickSampleUrl(
    val category: String,
    val title: Int,
    val description: Int,
    val url: String,
    val icon: ImageVector,
    val color: Color,
)

/** Picking a sample fills the Link tab's address and title. */
internal fun QuickSampleUrl.HandleSampleClick(context: Context, customUrl: MutableState<String>, customTitle: MutableState<String>) {
    /**
     * Writing the MutableState values recomposes whatever reads them, so the Link tab's fields
     * show the sample without further calls.
     */
    customUrl.value = url
    /**
     * title holds a resource id, not text, so Context.getString resolves it to the string for the
     * current locale before it goes into the String state.
     */
    customTitle.value = context.getString(title)
}

/**
 * Renders one sample as a compact row with no click handling of its own; selection goes through
 * HandleSampleClick.
 */
@Composable
internal fun SampleUrlLabel(sample: QuickSampleUrl) {
    // The row has 10 dp of inner padding, and its children are centered vertically so the 20 dp
    // icon lines up against the two stacked texts.
    Row(Modifier.padding(10.dp), verticalAlignment = Alignment.CenterVertically) {
        // The null content description marks the icon as decorative, since the title next to it
        // carries the meaning; the tint comes from the sample's color.
        Icon(sample.icon, null, Modifier.size(20.dp), sample.color)
        // An 8 dp gap separates the icon from the text column.
        Spacer(Modifier.width(8.dp))
        Column {
            // maxLines = 1 keeps each label at two lines however long the translated title is;
            // extra text is clipped.
            Text(stringResource(sample.title), color = ucText, fontSize = 12.sp, fontWeight = FontWeight.Bold, maxLines = 1)
            // The description uses the muted color and a smaller 10 sp size, so the bold 12 sp
            // title stays the main line.
            Text(stringResource(sample.description), color = ucTextMuted, fontSize = 10.sp, maxLines = 1)
        }
    }
}

/** Categories match the Link tab's filter chips (radio, live, web, youtube); others show under "all" only. */
internal val QUICK_SAMPLE_URLS = listOf(
    QuickSampleUrl("radio", R.string.send_sample_3fm_title, R.string.send_sample_3fm_desc,
        "https://icecast.omroep.nl/3fm-bb-mp3", Icons.Default.Radio, ucAmber),
    QuickSampleUrl("radio", R.string.send_sample_qmusic_title, R.string.send_sample_qmusic_desc,
        "https://icecast-qmusicnl-cdp.triple-it.nl/Qmusic_nl_live_96.mp3", Icons.Default.Radio, ucOrchid),
    QuickSampleUrl("live", R.string.send_sample_npo1_title, R.string.send_sample_npo1_desc,
        "https://www.npostart.nl/live/npo-1", Icons.Default.LiveTv, ucSky),
    QuickSampleUrl("live", R.string.send_sample_nos_title, R.string.send_sample_nos_desc,
        "https://nos.nl/live", Icons.Default.LiveTv, ucError),
    QuickSampleUrl("live", R.string.send_sample_bipbop_title, R.string.send_sample_bipbop_desc,
        "https://devstreaming-cdn.apple.com/videos/streaming/examples/bipbop_4x3/bipbop_4x3_variant.m3u8", Icons.Default.LiveTv, ucMint),
    QuickSampleUrl("video", R.string.send_sample_bbb_title, R.string.send_sample_bbb_desc,
        "https://commondatastorage.googleapis.com/gtv-videos-bucket/sample/BigBuckBunny.mp4", Icons.Default.Movie, ucIris),
    QuickSampleUrl("web", R.string.send_sample_wiki_title, R.string.send_sample_wiki_desc,
        "https://en.wikipedia.org/wiki/Wireless_display", Icons.Default.Language, ucSky),
    QuickSampleUrl("youtube", R.string.send_sample_youtube_title, R.string.send_sample_youtube_desc,
        "https://www.youtube.com/watch?v=aqz-KE-bpKQ", Icons.Default.SmartDisplay, ucError),
    QuickSampleUrl("photo", R.string.send_sample_photo_title, R.string.send_sample_photo_desc,
        "https://upload.wikimedia.org/wikipedia/commons/3/3f/Fronalpstock_big.jpg", Icons.Default.Image, ucMint),
)
