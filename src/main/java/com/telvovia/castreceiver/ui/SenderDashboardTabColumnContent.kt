/*
 * Builds two parts of the sender screen in Jetpack Compose: a now-playing dashboard that controls
 * the current session, and a media-picking step with tabs for test presets, a local file and a
 * typed link. The dashboard reads playback values as Compose State objects, so each change
 * recomposes it. Its controls send seek, play, pause, stop, mute and volume commands to
 * MediaSenderManager and never write those values back. The picking step keeps its inputs in
 * MutableState objects supplied by its caller, so tab choice, filters, URL and title live as long
 * as the caller keeps them. From there a cast goes to a fallback-chosen target device, while the
 * outlined play button on the link tab starts WebCastActivity or PlayerActivity in this app
 * instead.
 */
package com.telvovia.castreceiver.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.VolumeOff
import androidx.compose.material.icons.automirrored.rounded.VolumeUp
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.Forward30
import androidx.compose.material.icons.rounded.Pause
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material.icons.rounded.Replay10
import androidx.compose.material.icons.rounded.Share
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telvovia.castreceiver.R
import com.telvovia.castreceiver.core.sender.DiscoveredDevice
import com.telvovia.castreceiver.core.sender.MediaSenderManager
import com.telvovia.castreceiver.core.sender.SmartContentType
import com.telvovia.castreceiver.core.sender.SmartUrlClassifier
import com.telvovia.castreceiver.player.CastMediaItem
import com.telvovia.castreceiver.ui.components.UcStepTitle
import com.telvovia.castreceiver.ui.theme.ucAmber
import com.telvovia.castreceiver.ui.theme.ucError
import com.telvovia.castreceiver.ui.theme.ucGlow
import com.telvovia.castreceiver.ui.theme.ucGlowBrush
import com.telvovia.castreceiver.ui.theme.ucInk
import com.telvovia.castreceiver.ui.theme.ucIris
import com.telvovia.castreceiver.ui.theme.ucLine
import com.telvovia.castreceiver.ui.theme.ucMint
import com.telvovia.castreceiver.ui.theme.ucRaised
import com.telvovia.castreceiver.ui.theme.ucSky
import com.telvovia.castreceiver.ui.theme.ucText
import com.telvovia.castreceiver.ui.theme.ucTextMuted

/**
 * Declared as a ColumnScope extension, so it can only be called inside a Column-like scope. The
 * State parameters are read-only here, so the shown position, playing flag, title and volume
 * change only when whoever owns those States updates them after a command.
 */
@Composable
fun ColumnScope.SenderDashboardTabColumnContent(
    currentDevice: DiscoveredDevice,
    senderManager: MediaSenderManager,
    isPlaying: State<Boolean>,
    isConnecting: State<Boolean>,
    activeTitle: State<String>,
    durationMs: State<Long>,
    positionMs: State<Long>,
    isMuted: State<Boolean>,
    volume: State<Float>,
) {
    // Inner column with fixed 18 dp padding; content flows top to bottom: status header, title and
    // device, seek area, transport buttons, divider and volume row.
    Column(
        modifier = Modifier.fillMaxWidth().padding(18.dp),
    ) {
        // Header row: playback status on the left, with the free-time chip and protocol badge
        // pushed to the right by SpaceBetween.
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                // Dot colour follows isPlaying alone: mint while playing, amber otherwise,
                // including while connecting.
                Box(
                    modifier = Modifier
                        .size(10.dp)
                        .clip(CircleShape)
                        .background(if (isPlaying.value) ucMint else ucAmber),
                )
                // isConnecting is checked first, so a session reporting both connecting and
                // playing shows the connecting text, while the text colour, like the dot, still
                // follows isPlaying only.
                Text(
                    text = stringResource(
                        when {
                            isConnecting.value -> R.string.send_status_connecting
                            isPlaying.value -> R.string.send_status_playing
                            else -> R.string.send_status_paused
                        },
                    ),
                    color = if (isPlaying.value) ucMint else ucAmber,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Bold,
                )
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                // LocalOpenPremium.current is read here because a composition local can only be
                // read from composable code.
                FreeTimeChip(LocalOpenPremium.current)
                ProtocolBadge(currentDevice.protocol)
            }
        }
        Spacer(modifier = Modifier.height(10.dp))
        // An empty title falls back to the generic media-stream string; a non-empty one is kept to
        // one line and ellipsized when too long.
        val title: CharSequence = activeTitle.value
        val dashboardTitle = if (title.isEmpty()) {
            stringResource(R.string.send_media_stream)
        } else {
            title.toString()
        }
        Text(dashboardTitle, color = ucText, fontSize = 16.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
        // send_on_device is a format string filled with the current device's name.
        Text(stringResource(R.string.send_on_device, currentDevice.name), color = ucTextMuted, fontSize = 12.sp)
        Spacer(modifier = Modifier.height(14.dp))

        // Only a duration greater than zero shows the seek slider and time labels; zero or a
        // negative value shows an indeterminate progress bar instead.
        if (durationMs.value > 0) {
            // The position is clamped into 0..duration so the slider value always lies inside
            // valueRange; for example, position 125 000 with duration 120 000 puts the thumb at
            // 120 000. Slider calls onValueChange on every drag step, so each step issues its own
            // seekTo with the dragged value converted to milliseconds.
            Slider(
                value = positionMs.value.coerceIn(0L, durationMs.value).toFloat(),
                onValueChange = { senderManager.seekTo(it.toLong()) },
                modifier = Modifier.fillMaxWidth(),
                valueRange = 0f..durationMs.value.toFloat(),
                colors = SliderDefaults.colors(thumbColor = ucAmber, activeTrackColor = ucGlow, inactiveTrackColor = ucLine),
            )
            // Elapsed time sits on the left and total duration on the right, both in milliseconds
            // passed to formatMs. The elapsed label uses the raw position, not the clamped slider
            // value.
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                Text(formatMs(positionMs.value), color = ucTextMuted, fontSize = 11.sp)
                Text(formatMs(durationMs.value), color = ucTextMuted, fontSize = 11.sp)
            }
        } else {
            // With no usable duration there is nothing to seek, so this branch makes no seekTo
            // calls.
            LinearProgressIndicator(modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp), color = ucMint, trackColor = ucLine)
        }

        Spacer(modifier = Modifier.height(12.dp))
        // Transport row with even spacing: back ten seconds, play or pause, forward thirty
        // seconds, then stop.
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly, verticalAlignment = Alignment.CenterVertically) {
            // Goes back ten seconds with a floor of zero; at position 4 000 ms the seek goes to 0
            // rather than -6 000.
            IconButton(onClick = { senderManager.seekTo((positionMs.value - 10_000L).coerceAtLeast(0L)) }) {
                Icon(imageVector = Icons.Rounded.Replay10, contentDescription = stringResource(R.string.send_cd_back10), tint = Color.White, modifier = Modifier.size(32.dp))
            }
            // Chooses pause or play from isPlaying at click time. The gradient is painted by the
            // background modifier, and the container colour is transparent so the filled button
            // does not cover it.
            FilledIconButton(
                onClick = { if (isPlaying.value) senderManager.pause() else senderManager.play() },
                modifier = Modifier.size(60.dp).background(ucGlowBrush, CircleShape),
                colors = IconButtonDefaults.filledIconButtonColors(containerColor = Color.Transparent),
            ) {
                // SenderPlayPauseIcon is given the isPlaying State, and its return value is called
                // here as the button content.
                SenderPlayPauseIcon(isPlaying)()
            }
            // Adds 30 000 ms to the current position and passes the sum to seekTo as it is; 100
            // 000 becomes 130 000.
            IconButton(onClick = { senderManager.seekTo(positionMs.value + 30_000L) }) {
                Forward30IconContent()
            }
            // Stop calls senderManager.stop(); the label comes from the shared StopButtonContent
            // lambda passed as the content parameter.
            Button(
                onClick = { senderManager.stop() },
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(containerColor = ucLine),
                contentPadding = PaddingValues(horizontal = 14.dp, vertical = 8.dp),
                content = StopButtonContent,
            )
        }

        Spacer(modifier = Modifier.height(14.dp))
        HorizontalDivider(color = ucLine.copy(alpha = 0.5f))
        Spacer(modifier = Modifier.height(10.dp))

        // Volume row: the mute icon, a slider that takes the leftover width through weight(1f),
        // and a fixed-width readout.
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            // Toggling is left to senderManager; VolumeIcon gets both the mute flag and the
            // volume, and its return value is called as the icon content.
            IconButton(onClick = { senderManager.toggleMute() }) {
                VolumeIcon(isMuted, volume)()
            }
            // While muted the slider shows 0 without touching the stored volume, so once isMuted
            // turns false the thumb shows volume.value again.
            Slider(
                value = if (isMuted.value) 0f else volume.value,
                onValueChange = {
                    // Moving the volume slider unmutes first
                    if (isMuted.value) senderManager.setMuted(false)
                    senderManager.setVolume(it)
                },
                modifier = Modifier.weight(1f),
                valueRange = 0f..1f,
                colors = SliderDefaults.colors(thumbColor = ucSky, activeTrackColor = ucSky, inactiveTrackColor = ucLine),
            )
            Spacer(modifier = Modifier.width(6.dp))
            // The percentage is volume times 100, truncated by toInt; 0.456 shows 45%. The fixed
            // 52 dp width keeps the slider's width steady as the text switches between a
            // percentage and the muted label.
            Text(
                text = if (isMuted.value) stringResource(R.string.send_muted) else "${(volume.value * 100).toInt()}%",
                color = if (isMuted.value) ucAmber else ucTextMuted,
                fontSize = 11.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.width(52.dp),
                textAlign = TextAlign.End,
            )
        }
    }
}

/**
 * Holds the state that the media-picking step reads and writes, as MutableState objects supplied
 * by the caller, plus the context, sender manager and file-picker launcher its click handlers
 * need. Because the fields are states and not plain values, the assignments made in click lambdas
 * (tab, sheet, filters, URL, title) recompose every place that reads them, here or in the caller.
 */
internal class SenderDashboardTabColumnContent(
    private val selectedDevice: MutableState<DiscoveredDevice?>,
    private val selectedMediaTab: MutableIntState,
    private val screenSheet: MutableState<CastSource?>,
    private val discoveredDevices: State<List<DiscoveredDevice>>,
    private val context: Context,
    private val senderManager: MediaSenderManager,
    private val filePickerLauncher: ManagedActivityResultLauncher<String, Uri?>,
    private val fileCategoryFilter: MutableState<String>,
    private val selectedLocalMedia: MutableState<SelectedLocalMedia?>,
    private val activeDevice: State<DiscoveredDevice?>,
    private val customUrl: MutableState<String>,
    private val quickPresetCategoryFilter: MutableState<String>,
    private val customTitle: MutableState<String>,
) {
    /**
     * A member extension on ColumnScope, so a caller needs both this instance and a ColumnScope
     * receiver, for example with(instance) { Content() } inside a Column. It draws a step title,
     * the source tiles, and then one tab body chosen by selectedMediaTab.
     */
    @Composable
    fun ColumnScope.Content() {
        Column(Modifier.padding(18.dp)) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The subtitle names the selected device when one is set and otherwise asks to
                // pick a screen first. Only selectedDevice is checked here, not the active or
                // first-discovered fallbacks used further down.
                UcStepTitle(
                    step = 2,
                    title = stringResource(R.string.send_step2_title),
                    modifier = Modifier.weight(1f),
                    subtitle = selectedDevice.value?.let { stringResource(R.string.send_goes_to, it.name) }
                        ?: stringResource(R.string.send_pick_screen_first),
                )
            }
            Spacer(Modifier.height(14.dp))
            // Maps the tab index to the tile to highlight: 0 is EXAMPLES, 1 is FILE, and every
            // other value, negatives included, is LINK. The body below draws content only for 0, 1
            // and 2.
            val source = when (selectedMediaTab.intValue) {
                0 -> CastSource.EXAMPLES
                1 -> CastSource.FILE
                else -> CastSource.LINK
            }
            // SourceTiles gets the highlighted source derived above and reports the tapped tile
            // through onSelect.
            SourceTiles(
                source = source,
                onSelect = { picked ->
                    when (picked) {
                        // SCREEN and APP open the sheet for that source and leave the tab
                        // unchanged; the other three switch tabs and leave the sheet alone.
                        CastSource.SCREEN, CastSource.APP -> screenSheet.value = picked
                        CastSource.FILE -> selectedMediaTab.intValue = 1
                        CastSource.LINK -> selectedMediaTab.intValue = 2
                        CastSource.EXAMPLES -> selectedMediaTab.intValue = 0
                    }
                },
            )
            Spacer(Modifier.height(16.dp))
            // Tab index: 0 = test presets, 1 = local file, 2 = custom link
            when (selectedMediaTab.intValue) {
                // Preset tab: one card per TEST_PRESETS entry, each with a one-line title and URL
                // and a round cast button.
                0 -> Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    TEST_PRESETS.forEach { preset ->
                        Surface(
                            modifier = Modifier.fillMaxWidth(),
                            shape = RoundedCornerShape(14.dp),
                            color = ucInk,
                            border = BorderStroke(1.dp, ucLine),
                        ) {
                            // The text column takes the remaining width through weight(1f), so the
                            // cast button keeps its 34 dp size at the end of the row.
                            Row(
                                modifier = Modifier.padding(10.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                Column(Modifier.weight(1f)) {
                                    Text(stringResource(preset.title), color = ucText, fontSize = 12.sp, fontWeight = FontWeight.Bold, maxLines = 1)
                                    Text(preset.url, color = ucTextMuted, fontSize = 10.sp, maxLines = 1)
                                }
                                // The preset target is the selected device, or failing that the
                                // first discovered one. Unlike the file and link tabs, it does not
                                // consult activeDevice. With no devices at all the button is
                                // disabled and greyed out.
                                val target = selectedDevice.value ?: discoveredDevices.value.firstOrNull()
                                val canCast = target != null
                                // The title is resolved with context.getString because
                                // stringResource is composable and cannot be called from the
                                // onClick lambda; castSmartUrl gets the preset URL unchanged.
                                IconButton(
                                    onClick = {
                                        target?.let { senderManager.castSmartUrl(it, preset.url, context.getString(preset.title)) }
                                    },
                                    modifier = Modifier
                                        .size(34.dp)
                                        .clip(CircleShape)
                                        .background(if (canCast) ucAmber else ucLine),
                                    enabled = canCast,
                                ) {
                                    Icon(
                                        Icons.Rounded.PlayArrow,
                                        contentDescription = stringResource(R.string.send_cd_cast_now),
                                        tint = if (canCast) ucInk else ucTextMuted,
                                        modifier = Modifier.size(18.dp),
                                    )
                                }
                            }
                        }
                    }
                }

                // File tab: category chips set the MIME filter, the button launches the picker
                // with that filter, and a picked item shows as a castable card.
                1 -> Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(14.dp))
                        .background(ucInk)
                        .padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(14.dp),
                ) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        // Each pair is a MIME pattern and its label. A chip counts as selected
                        // when its pattern equals fileCategoryFilter exactly, and tapping a chip
                        // only stores the pattern without opening the picker.
                        listOf(
                            "video/*" to stringResource(R.string.send_file_video),
                            "audio/*" to stringResource(R.string.send_file_audio),
                            "image/*" to stringResource(R.string.send_file_photo),
                            "*/*" to stringResource(R.string.send_file_all),
                        ).forEach { (filter, label) ->
                            val selected = fileCategoryFilter.value == filter
                            // Each chip takes an equal share of the row width through weight(1f);
                            // the selected one gets an amber tint and border.
                            Surface(
                                modifier = Modifier
                                    .weight(1f)
                                    .clickable { fileCategoryFilter.value = filter },
                                shape = RoundedCornerShape(10.dp),
                                color = if (selected) ucAmber.copy(alpha = 0.2f) else ucRaised,
                                border = BorderStroke(1.dp, if (selected) ucAmber else ucLine),
                            ) {
                                Text(label, color = if (selected) ucText else ucTextMuted, fontSize = 11.sp, fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium, textAlign = TextAlign.Center, modifier = Modifier.padding(vertical = 8.dp))
                            }
                        }
                    }
                    Button(
                        onClick = { filePickerLauncher.launch(fileCategoryFilter.value) },
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(12.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = ucAmber),
                    ) {
                        Text(
                            when (fileCategoryFilter.value) {
                                "video/*" -> stringResource(R.string.send_file_video)
                                "audio/*" -> stringResource(R.string.send_file_audio)
                                "image/*" -> stringResource(R.string.send_file_photo)
                                else -> stringResource(R.string.send_file_all)
                            },
                            fontWeight = FontWeight.Bold,
                        )
                    }
                    // A selected local item shows its card in place of the hosting note. The ?:
                    // run branch runs only when selectedLocalMedia is null, because the let block
                    // returns the Unit result of Surface, which is never null.
                    selectedLocalMedia.value?.let { item ->
                        Surface(
                            modifier = Modifier.fillMaxWidth(),
                            shape = RoundedCornerShape(14.dp),
                            color = ucRaised,
                            border = BorderStroke(1.5.dp, ucAmber.copy(alpha = 0.8f)),
                        ) {
                            Row(
                                modifier = Modifier.padding(14.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                Column(Modifier.weight(1f)) {
                                    Text(item.name, color = ucText, fontWeight = FontWeight.Bold, fontSize = 13.sp, maxLines = 1)
                                    Text(item.mimeType, color = ucTextMuted, fontSize = 11.sp)
                                }
                                // The target falls back in order: selected device, then
                                // activeDevice, then the first discovered device. When all three
                                // are absent, the cast button is disabled.
                                val target = selectedDevice.value ?: activeDevice.value ?: discoveredDevices.value.firstOrNull()
                                // castLocalMedia receives the chosen item's URI, MIME type and
                                // display name along with the target.
                                IconButton(
                                    onClick = { target?.let { senderManager.castLocalMedia(it, item.uri, item.mimeType, item.name) } },
                                    enabled = target != null,
                                ) {
                                    Icon(Icons.Rounded.PlayArrow, stringResource(R.string.send_cd_cast_now), tint = ucAmber, modifier = Modifier.size(20.dp))
                                }
                            }
                        }
                    } ?: run {
                        Text(
                            stringResource(R.string.send_local_hosting_note),
                            modifier = Modifier.fillMaxWidth(),
                            color = ucTextMuted,
                            fontSize = 11.sp,
                            textAlign = TextAlign.Center,
                        )
                    }
                }

                2 -> {
                    // The classification is remembered per URL text, so it reruns only when
                    // customUrl changes. Blank or whitespace-only text yields null, which hides
                    // the type badge and leaves the leading icon in the muted tint.
                    val classified = remember(customUrl.value) {
                        if (customUrl.value.isNotBlank()) SmartUrlClassifier.classify(customUrl.value) else null
                    }
                    // The link tab stacks category chips, the sample row, the URL field, the type
                    // badge, the title field, the target box, the send button and the open/copy
                    // row, with 14 dp spacing.
                    Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(6.dp),
                        ) {
                            // These strings serve both as chip labels and as the values compared
                            // with each sample's category, so they are shown as they stand.
                            listOf("all", "radio", "live", "web", "youtube").forEach { category ->
                                val selected = quickPresetCategoryFilter.value == category
                                // Same equal-width chip pattern as the file tab, with iris marking
                                // the selected category.
                                Surface(
                                    modifier = Modifier
                                        .weight(1f)
                                        .clickable { quickPresetCategoryFilter.value = category },
                                    shape = RoundedCornerShape(10.dp),
                                    color = if (selected) ucIris.copy(alpha = 0.2f) else ucRaised,
                                    border = BorderStroke(1.dp, if (selected) ucIris else ucLine),
                                ) {
                                    Text(category, color = if (selected) ucText else ucTextMuted, fontSize = 11.sp, textAlign = TextAlign.Center, modifier = Modifier.padding(vertical = 8.dp))
                                }
                            }
                        }
                        // Remembered per selected category: "all" returns the full
                        // QUICK_SAMPLE_URLS list, any other value keeps only entries whose
                        // category matches exactly, and a category with no entries gives an empty
                        // row.
                        val samples = remember(quickPresetCategoryFilter.value) {
                            if (quickPresetCategoryFilter.value == "all") {
                                QUICK_SAMPLE_URLS
                            } else {
                                QUICK_SAMPLE_URLS.filter { it.category == quickPresetCategoryFilter.value }
                            }
                        }
                        // LazyRow composes only the chips in view and scrolls horizontally when
                        // the filtered list is wider than the screen.
                        LazyRow(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                        ) {
                            // Items are addressed by index; a SampleItem built from the filtered
                            // list, the context and the URL and title states is invoked with each
                            // index.
                            items(samples.size) { index ->
                                with(SampleItem(samples, context, customUrl, customTitle)) { invoke(index) }
                            }
                        }
                        // Typing stores the raw text and, when it is not blank, classifies it
                        // again inside the callback so a suggested title can be filled in there.
                        // The title is filled only while it is blank, so a title the user typed is
                        // never overwritten; once the title is cleared, the next keystroke fills
                        // it again.
                        OutlinedTextField(
                            value = customUrl.value,
                            onValueChange = {
                                customUrl.value = it
                                if (it.isNotBlank()) {
                                    val typed = SmartUrlClassifier.classify(it)
                                    if (customTitle.value.isBlank()) {
                                        customTitle.value = typed.suggestedTitle
                                    }
                                }
                            },
                            modifier = Modifier.fillMaxWidth(),
                            label = { Text("URL") },
                            placeholder = { Text("https://") },
                            leadingIcon = {
                                Icon(
                                    Icons.Rounded.PlayArrow,
                                    contentDescription = null,
                                    tint = classified?.let { Color(it.type.badgeColorHex) } ?: ucTextMuted,
                                )
                            },
                            trailingIcon = {
                                IconButton(onClick = {
                                    val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                                    val pasted = clipboard.primaryClip?.getItemAt(0)?.text?.toString()?.trim().orEmpty()
                                    if (pasted.isNotEmpty()) {
                                        // The clipboard text, trimmed and skipped when empty,
                                        // replaces the whole URL field. The title is then
                                        // suggested under the same only-while-blank rule as
                                        // typing.
                                        customUrl.value = pasted
                                        if (customTitle.value.isBlank()) {
                                            customTitle.value = SmartUrlClassifier.classify(pasted).suggestedTitle
                                        }
                                    }
                                }) {
                                    Icon(Icons.Rounded.Add, stringResource(R.string.send_cd_paste), tint = ucTextMuted)
                                }
                            },
                            singleLine = true,
                            colors = OutlinedTextFieldDefaults.colors(
                                focusedTextColor = ucText,
                                unfocusedTextColor = ucText,
                                focusedBorderColor = ucIris,
                                unfocusedBorderColor = ucLine,
                            ),
                        )
                        // The badge shows the raw enum name of the detected type, with its border
                        // at 60 % opacity of the badge colour.
                        if (classified != null) {
                            // badgeColorHex from the classified type becomes the Compose Color
                            // used for both the text and the border.
                            val badge = Color(classified.type.badgeColorHex)
                            Surface(
                                modifier = Modifier.fillMaxWidth(),
                                shape = RoundedCornerShape(12.dp),
                                color = ucRaised,
                                border = BorderStroke(1.dp, badge.copy(alpha = 0.6f)),
                            ) {
                                Text(classified.type.name, color = badge, fontSize = 12.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(12.dp))
                            }
                        }
                        // The placeholder previews the suggested title for the current URL, or
                        // shows nothing while the URL is blank.
                        OutlinedTextField(
                            value = customTitle.value,
                            onValueChange = { customTitle.value = it },
                            modifier = Modifier.fillMaxWidth(),
                            label = { Text("Title") },
                            placeholder = { Text(classified?.suggestedTitle.orEmpty()) },
                            singleLine = true,
                            colors = OutlinedTextFieldDefaults.colors(
                                focusedTextColor = ucText,
                                unfocusedTextColor = ucText,
                                focusedBorderColor = ucIris,
                                unfocusedBorderColor = ucLine,
                            ),
                        )
                        // Uses the same fallback order as the file tab. With no target, the box
                        // takes an error tint, the send button is disabled, and its label asks to
                        // pick a screen first.
                        val target = selectedDevice.value ?: activeDevice.value ?: discoveredDevices.value.firstOrNull()
                        Surface(
                            modifier = Modifier.fillMaxWidth(),
                            shape = RoundedCornerShape(10.dp),
                            color = if (target != null) ucRaised else ucError.copy(alpha = 0.1f),
                            border = BorderStroke(1.dp, if (target != null) ucLine else ucError.copy(alpha = 0.4f)),
                        ) {
                            TargetDeviceLabel(target)
                        }
                        // The click checks the same conditions that enabled requires, a non-empty
                        // trimmed URL and a non-null target, and shows a toast for either outcome.
                        // The title is passed as typed, so it may be blank.
                        Button(
                            onClick = {
                                val url = customUrl.value.trim()
                                if (url.isNotEmpty()) {
                                    if (target != null) {
                                        Toast.makeText(context, context.getString(R.string.send_toast_sending_to, target.name), Toast.LENGTH_SHORT).show()
                                        senderManager.castSmartUrl(target, url, customTitle.value)
                                    } else {
                                        Toast.makeText(context, context.getString(R.string.send_toast_select_receiver_above), Toast.LENGTH_SHORT).show()
                                    }
                                }
                            },
                            modifier = Modifier.fillMaxWidth(),
                            enabled = customUrl.value.isNotBlank() && target != null,
                            shape = RoundedCornerShape(12.dp),
                            colors = ButtonDefaults.buttonColors(containerColor = ucAmber, contentColor = ucInk),
                        ) {
                            // The label names the fallback target, so it can name a device even
                            // when the step subtitle above still asks to pick one, as happens when
                            // only activeDevice or a discovered device is available.
                            Text(
                                target?.let { stringResource(R.string.send_goes_to, it.name) }
                                    ?: stringResource(R.string.send_pick_screen_first),
                                fontWeight = FontWeight.Bold,
                            )
                        }
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                        ) {
                            // Opens the link inside this app instead of casting: the trimmed URL
                            // is classified again, and its type picks the activity.
                            // FLAG_ACTIVITY_NEW_TASK is set on each intent because starting an
                            // activity from a context that is not an Activity requires it.
                            // SINGLE_TOP reuses an instance already at the top of the stack.
                            OutlinedButton(
                                onClick = {
                                    val url = customUrl.value.trim()
                                    if (url.isNotEmpty()) {
                                        val classifiedUrl = SmartUrlClassifier.classify(url)
                                        // A blank or whitespace-only title falls back to the
                                        // suggested title; only the PlayerActivity branch uses it.
                                        val title = customTitle.value.trim().ifEmpty { classifiedUrl.suggestedTitle }
                                        when (classifiedUrl.type) {
                                            // Presentations and websites open in WebCastActivity,
                                            // with the trimmed URL as the WEB_URL extra.
                                            SmartContentType.PRESENTATION, SmartContentType.WEBSITE -> {
                                                val intent = Intent(context, WebCastActivity::class.java)
                                                intent.putExtra("WEB_URL", url)
                                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                                                context.startActivity(intent)
                                            }

                                            SmartContentType.YOUTUBE -> {
                                                // When the classifier found a video ID, the page
                                                // gets an embed address built from that ID with
                                                // autoplay turned on; otherwise the typed URL is
                                                // passed on as it is.
                                                val embedUrl = if (classifiedUrl.youtubeVideoId != null) {
                                                    "https://www.youtube.com/embed/" + classifiedUrl.youtubeVideoId + "?autoplay=1"
                                                } else {
                                                    url
                                                }
                                                val intent = Intent(context, WebCastActivity::class.java)
                                                intent.putExtra("WEB_URL", embedUrl)
                                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                                                context.startActivity(intent)
                                            }

                                            else -> {
                                                // Every other type goes to PlayerActivity as a
                                                // CastMediaItem in the MEDIA_ITEM extra. It carries
                                                // the URL, the classified MIME type, the resolved
                                                // title and a fixed Direct Stream protocol label.
                                                val intent = Intent(context, PlayerActivity::class.java)
                                                intent.putExtra(
                                                    "MEDIA_ITEM",
                                                    CastMediaItem(url, classifiedUrl.mimeType, title, protocol = "Direct Stream"),
                                                )
                                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                                                context.startActivity(intent)
                                            }
                                        }
                                    }
                                },
                                modifier = Modifier.weight(1f),
                                enabled = customUrl.value.isNotBlank(),
                                shape = RoundedCornerShape(12.dp),
                                colors = ButtonDefaults.outlinedButtonColors(contentColor = ucSky),
                                border = BorderStroke(1.dp, ucLine),
                            ) {
                                Icon(Icons.Rounded.PlayArrow, null, modifier = Modifier.size(18.dp))
                            }
                            // Copies the trimmed URL and confirms with a toast; both outlined
                            // buttons stay disabled while the field is blank.
                            OutlinedButton(
                                onClick = {
                                    val url = customUrl.value.trim()
                                    if (url.isNotEmpty()) {
                                        // setPrimaryClip replaces whatever clip was there before
                                        // with plain text labelled Media URL.
                                        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                                        clipboard.setPrimaryClip(ClipData.newPlainText("Media URL", url))
                                        Toast.makeText(context, context.getString(R.string.send_toast_link_copied), Toast.LENGTH_SHORT).show()
                                    }
                                },
                                modifier = Modifier.weight(1f),
                                enabled = customUrl.value.isNotBlank(),
                                shape = RoundedCornerShape(12.dp),
                                colors = ButtonDefaults.outlinedButtonColors(contentColor = ucText),
                                border = BorderStroke(1.dp, ucLine),
                            ) {
                                CopyLinkIconContent()
                            }
                        }
                    }
                }
            }
        }
    }
}
