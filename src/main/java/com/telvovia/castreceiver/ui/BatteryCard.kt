package com.telvovia.castreceiver.ui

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
import com.telvovia.castreceiver.ui.theme.UcLine
import com.telvovia.castreceiver.ui.theme.UcSurface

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
        colors = CardDefaults.cardColors(containerColor = UcSurface),
        border = BorderStroke(1.dp, UcLine)
    ) {
        // Arguments are positional, and autoStart and keepScreenOn share the type
        // MutableState<Boolean>, so a swapped parameter order in BatteryCardContent would still
        // compile and bind each switch to the other's state.
        BatteryCardContent(onIgnoreBattery, prefs, autoStart, keepScreenOn)
    }
}
