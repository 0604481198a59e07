/*
 * Puts the receiver's protocol settings in the standard outlined card. ProtocolsCard holds no
 * state of its own: the caller creates the nine MutableState flags and the preferences object, and
 * the same instances are passed on to SettingsTabContent. The caller that owns them therefore
 * reads the very objects SettingsTabContent receives.
 */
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
import com.telvovia.castreceiver.ui.theme.ucLine
import com.telvovia.castreceiver.ui.theme.ucSurface

/**
 * Extending LazyItemScope limits calls to lazy list items; every argument is required, and none is
 * read here.
 */
@Composable
fun LazyItemScope.ProtocolsCard(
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
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(26.dp),
        colors = CardDefaults.cardColors(containerColor = ucSurface),
        border = BorderStroke(1.dp, ucLine)
    ) {
        // Named arguments keep the nine same-typed Boolean states from being swapped silently,
        // which positional passing would allow.
        SettingsTabContent(
            prefs = prefs,
            castEnabled = castEnabled,
            preferOfficialGms = preferOfficialGms,
            airPlayEnabled = airPlayEnabled,
            dlnaEnabled = dlnaEnabled,
            miracastEnabled = miracastEnabled,
            widiEnabled = widiEnabled,
            clickShareEnabled = clickShareEnabled,
            presentationEnabled = presentationEnabled,
            drmEnabled = drmEnabled
        )
    }
}
