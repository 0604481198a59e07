/*
 * Renders the receiver's settings tab as a column of switches, one per receiving protocol, plus a
 * GMS preference and a status panel that appear only while Google Cast is on. Each switch handler
 * writes to two or three places in order: the MutableState passed in, which redraws the screen;
 * the matching ReceiverPreferences property, which stores it; and, for every switch except the DRM
 * row, CastReceiverService.instance?.restartEngines(). ProtocolToggleRow gives the protocol rows a
 * shared layout of name, description and switch. The caller owns every state object and prefs;
 * this code only reads and writes them.
 */
package com.telvovia.castreceiver.ui

import com.telvovia.castreceiver.ui.theme.ucAmber
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Surface
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telvovia.castreceiver.R
import com.telvovia.castreceiver.core.gms.MicroGHelper
import com.telvovia.castreceiver.data.ReceiverPreferences
import com.telvovia.castreceiver.service.CastReceiverService
import com.telvovia.castreceiver.ui.theme.ucHeading
import com.telvovia.castreceiver.ui.theme.ucInk
import com.telvovia.castreceiver.ui.theme.ucLine
import com.telvovia.castreceiver.ui.theme.ucMint
import com.telvovia.castreceiver.ui.theme.ucRaised
import com.telvovia.castreceiver.ui.theme.ucText
import com.telvovia.castreceiver.ui.theme.ucTextMuted

/**
 * The switches take their positions only from the MutableState values, and prefs is written here
 * but never read, so the caller has to fill each state from the stored setting before the first
 * composition.
 */
@Composable
internal fun SettingsTabContent(
    prefs: ReceiverPreferences,
    castEnabled: MutableState<Boolean>,
    preferOfficialGms: MutableState<Boolean>,
    airPlayEnabled: MutableState<Boolean>,
    dlnaEnabled: MutableState<Boolean>,
    miracastEnabled: MutableState<Boolean>,
    widiEnabled: MutableState<Boolean>,
    clickShareEnabled: MutableState<Boolean>,
    presentationEnabled: MutableState<Boolean>,
    drmEnabled: MutableState<Boolean>
) {
    Column(modifier = Modifier.padding(16.dp)) {
        Text(
            text = stringResource(R.string.main_ways_of_receiving),
            color = ucText,
            fontSize = 19.sp,
            style = ucHeading
        )
        Spacer(modifier = Modifier.height(10.dp))
        // The handler writes prefs before it calls restartEngines, so a restart that reads
        // preferences sees the new value. When no service instance exists, the safe call skips the
        // restart and the change is only stored.
        ProtocolToggleRow(
            name = "Google Cast",
            desc = stringResource(R.string.main_set_gc_desc),
            checked = castEnabled.value,
            onCheckedChange = {
                castEnabled.value = it
                prefs.castEnabled = it
                CastReceiverService.instance?.restartEngines()
            }
        )
        // Because the remember below sits inside this branch, switching Cast off drops it from the
        // composition. Switching Cast back on runs getGmsStatus again and reads the status afresh.
        if (castEnabled.value) {
            Spacer(modifier = Modifier.height(4.dp))
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 16.dp, end = 8.dp, bottom = 4.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // weight(1f) gives the text all the width the Switch does not need, so a long
                // description wraps instead of pushing the Switch out of the row.
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        text = stringResource(R.string.main_set_gms_title),
                        color = ucText,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Medium
                    )
                    Text(
                        text = stringResource(R.string.main_set_gms_desc),
                        color = ucTextMuted,
                        fontSize = 10.sp,
                        lineHeight = 13.sp
                    )
                }
                Spacer(modifier = Modifier.width(12.dp))
                // This switch persists its value and restarts the engines just like the protocol
                // rows. It uses a mint track instead of the amber used by ProtocolToggleRow, which
                // marks it as a sub-option of Google Cast.
                Switch(
                    checked = preferOfficialGms.value,
                    onCheckedChange = {
                        preferOfficialGms.value = it
                        prefs.preferOfficialGms = it
                        CastReceiverService.instance?.restartEngines()
                    },
                    colors = SwitchDefaults.colors(
                        checkedThumbColor = Color.White,
                        checkedTrackColor = ucMint,
                        uncheckedThumbColor = ucTextMuted,
                        uncheckedTrackColor = ucRaised
                    )
                )
            }

            // Status de compatibilidade do GMS, lido uma vez e lembrado
            val context = LocalContext.current
            // remember has no keys here. While this branch stays composed, a change in GMS status
            // is not shown until Cast is toggled or the screen is composed anew.
            val gmsStatus = remember { MicroGHelper.getGmsStatus(context) }

            // The surface only frames the status panel with the ink background and a 1 dp line
            // border. All of the content comes from SettingsTabMicroGStatus.
            Surface(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 12.dp, vertical = 6.dp),
                shape = RoundedCornerShape(10.dp),
                color = ucInk,
                border = BorderStroke(1.dp, ucLine)
            ) {
                SettingsTabMicroGStatus(gmsStatus)
            }
        }
        // The same half-transparent divider separates every pair of protocol rows. A new protocol
        // row needs one above it to keep the spacing even.
        HorizontalDivider(modifier = Modifier.padding(vertical = 8.dp), color = ucLine.copy(alpha = 0.5f))
        // The AirPlay row and the rows below follow the Google Cast pattern of state, then prefs,
        // then a restart. Only the source of the name differs: some rows use a literal and others
        // a string resource.
        ProtocolToggleRow(
            name = "AirPlay",
            desc = stringResource(R.string.main_set_airplay_desc),
            checked = airPlayEnabled.value,
            onCheckedChange = {
                airPlayEnabled.value = it
                prefs.airPlayEnabled = it
                CastReceiverService.instance?.restartEngines()
            }
        )
        HorizontalDivider(modifier = Modifier.padding(vertical = 8.dp), color = ucLine.copy(alpha = 0.5f))
        ProtocolToggleRow(
            name = "DLNA",
            desc = stringResource(R.string.main_set_dlna_desc),
            checked = dlnaEnabled.value,
            onCheckedChange = {
                dlnaEnabled.value = it
                prefs.dlnaEnabled = it
                CastReceiverService.instance?.restartEngines()
            }
        )
        HorizontalDivider(modifier = Modifier.padding(vertical = 8.dp), color = ucLine.copy(alpha = 0.5f))
        ProtocolToggleRow(
            name = "Miracast (Wi-Fi Display)",
            desc = stringResource(R.string.main_set_miracast_desc),
            checked = miracastEnabled.value,
            onCheckedChange = {
                miracastEnabled.value = it
                prefs.miracastEnabled = it
                CastReceiverService.instance?.restartEngines()
            }
        )
        HorizontalDivider(modifier = Modifier.padding(vertical = 8.dp), color = ucLine.copy(alpha = 0.5f))
        ProtocolToggleRow(
            name = stringResource(R.string.main_set_widi_title),
            desc = stringResource(R.string.main_set_widi_desc),
            checked = widiEnabled.value,
            onCheckedChange = {
                widiEnabled.value = it
                prefs.widiEnabled = it
                CastReceiverService.instance?.restartEngines()
            }
        )
        HorizontalDivider(modifier = Modifier.padding(vertical = 8.dp), color = ucLine.copy(alpha = 0.5f))
        ProtocolToggleRow(
            name = stringResource(R.string.main_set_clickshare_title),
            desc = stringResource(R.string.main_set_clickshare_desc),
            checked = clickShareEnabled.value,
            onCheckedChange = {
                clickShareEnabled.value = it
                prefs.clickShareEnabled = it
                CastReceiverService.instance?.restartEngines()
            }
        )
        HorizontalDivider(modifier = Modifier.padding(vertical = 8.dp), color = ucLine.copy(alpha = 0.5f))
        ProtocolToggleRow(
            name = stringResource(R.string.main_set_ppt_title),
            desc = stringResource(R.string.main_set_ppt_desc),
            checked = presentationEnabled.value,
            onCheckedChange = {
                presentationEnabled.value = it
                prefs.presentationEnabled = it
                CastReceiverService.instance?.restartEngines()
            }
        )
        HorizontalDivider(modifier = Modifier.padding(vertical = 8.dp), color = ucLine.copy(alpha = 0.5f))
        // Unlike every other handler here, this one does not call restartEngines. It sets only the
        // state and prefs.drmEnabled, so the change is not pushed to a running service from this
        // screen.
        ProtocolToggleRow(
            name = "Widevine Modular DRM & DIAL",
            desc = stringResource(R.string.main_set_drm_desc),
            checked = drmEnabled.value,
            onCheckedChange = {
                drmEnabled.value = it
                prefs.drmEnabled = it
            }
        )
    }
}

/** One protocol's switch with its name and what it does. */
@Composable
internal fun ProtocolToggleRow(name: String, desc: String, checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    // The row holds no state of its own, because the Switch shows only the checked value it is
    // given. A tap calls onCheckedChange, and the switch moves only after the caller changes the
    // value and the row recomposes.
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 4.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // weight(1f) makes the text column fill whatever width the Switch leaves, so the switch
        // stays at the right edge whatever the text length.
        Column(Modifier.weight(1f)) {
            Text(name, color = ucText, fontSize = 15.sp, fontWeight = FontWeight.Bold)
            Text(desc, color = ucTextMuted, fontSize = 12.sp)
        }
        // These colors give the protocol switches an amber track with an ink thumb when on, and a
        // line-colored border when off.
        Switch(
            checked = checked,
            onCheckedChange = onCheckedChange,
            colors = SwitchDefaults.colors(checkedThumbColor = ucInk, checkedTrackColor = ucAmber, uncheckedBorderColor = ucLine)
        )
    }
}
