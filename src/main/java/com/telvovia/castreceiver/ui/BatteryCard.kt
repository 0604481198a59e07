/*
 * Shows the receiver's power and startup settings inside a rounded, outlined card. BatteryCard
 * supplies only the card frame and passes its four arguments unchanged to BatteryCardContent,
 * which lays out one action row and two toggles. Each toggle writes its new value to the caller's
 * MutableState, so the screen recomposes, and to ReceiverPreferences, so the choice is stored.
 */
package com.telvovia.castreceiver.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.ui.res.stringResource
import com.telvovia.castreceiver.R
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.BatteryChargingFull
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.telvovia.castreceiver.data.ReceiverPreferences
import com.telvovia.castreceiver.ui.theme.ucLine
import com.telvovia.castreceiver.ui.theme.ucSurface

/**
 * Declared on LazyItemScope, so it can only be called from inside a lazy list item, where the card
 * takes the full width.
 */
@Composable
fun LazyItemScope.BatteryCard(
    onIgnoreBattery: () -> Unit,
    prefs: ReceiverPreferences,
    autoStart: MutableState<Boolean>,
    keepScreenOn: MutableState<Boolean>
) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(26.dp),
        colors = CardDefaults.cardColors(containerColor = ucSurface),
        border = BorderStroke(1.dp, ucLine)
    ) {
        BatteryCardContent(onIgnoreBattery, prefs, autoStart, keepScreenOn)
    }
}

/** Battery optimisation, start on boot and keep-screen-on, each kept in [prefs]. */
@Composable
fun BatteryCardContent(
    onIgnoreBattery: () -> Unit,
    prefs: ReceiverPreferences,
    autoStart: MutableState<Boolean>,
    keepScreenOn: MutableState<Boolean>
) {
    Column(Modifier.padding(16.dp)) {
        // This row holds no state here; tapping it only invokes onIgnoreBattery, leaving the
        // action to the caller.
        SettingsRow(stringResource(R.string.main_no_sleep), stringResource(R.string.main_no_sleep_desc),
            Icons.Filled.BatteryChargingFull, onIgnoreBattery)
        // The switch reads autoStart.value, so writing prefs alone would leave it showing the old
        // value; both writes are needed to keep display and storage in step.
        ProtocolToggleRow(stringResource(R.string.main_autostart), stringResource(R.string.main_autostart_desc), autoStart.value) {
            autoStart.value = it
            prefs.autoStart = it
        }
        // Same pattern as the autostart row: the Boolean argument goes to keepScreenOn for display
        // and to prefs for storage.
        ProtocolToggleRow(stringResource(R.string.main_keep_screen_on), stringResource(R.string.main_keep_screen_on_desc), keepScreenOn.value) {
            keepScreenOn.value = it
            prefs.keepScreenOn = it
        }
    }
}
