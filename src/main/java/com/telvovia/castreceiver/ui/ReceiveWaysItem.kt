/*
 * Builds the dashboard entry that lists the ways the receiver can be reached. It merges protocol
 * toggles from the app preferences with the live cast engine mode and passes the results to
 * ReceiveWaysGrid, followed by a 12 dp gap.
 */
package com.telvovia.castreceiver.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.telvovia.castreceiver.CastReceiverApp
import com.telvovia.castreceiver.R
import com.telvovia.castreceiver.service.CastEngineMode
import com.telvovia.castreceiver.service.CastReceiverService

/**
 * Holds the running flag, device name and test-video callback. The protocol availability is not
 * held here; it is read during composition.
 */
class ReceiveWaysItem(
    private val isRunning: Boolean,
    private val deviceName: String,
    private val onPlayTestVideo: () -> Unit,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        // Each protocol reads its toggle from the persisted preferences.
        val prefs               = remember { CastReceiverApp.instance.preferences }
        // collectAsState on the service's cast mode recomposes this item whenever the mode
        // changes.
        val castMode            by CastReceiverService.currentCastMode.collectAsState()
        // The preference toggles are read directly on each composition. Only castMode is collected
        // as state.
        val castAvailable       = prefs.castEnabled
        val airPlayAvailable    = prefs.airPlayEnabled
        val dlnaAvailable       = prefs.dlnaEnabled
        // Either toggle turns on the shared flag. For example, Miracast off with WiDi on still
        // yields true.
        val miracastOrWidiOn    = prefs.miracastEnabled || prefs.widiEnabled
        val clickShareOrPresent = prefs.clickShareEnabled || prefs.presentationEnabled

        // Because this when is an expression with no else branch, any mode added to CastEngineMode
        // must get a string here, or compilation fails.
        val gcModeRes = when (castMode) {
            CastEngineMode.OFFICIAL_GMS        -> R.string.main_gc_official
            CastEngineMode.MICROG_GMSCORE      -> R.string.main_gc_microg
            CastEngineMode.STANDALONE_FALLBACK -> R.string.main_gc_standalone
        }

        // The arguments are positional, so their order must match ReceiveWaysGrid's parameters.
        // The mode label is resolved to text before it is passed.
        ReceiveWaysGrid(
            isRunning,
            castAvailable,
            airPlayAvailable,
            dlnaAvailable,
            miracastOrWidiOn,
            clickShareOrPresent,
            stringResource(gcModeRes),
            deviceName,
            onPlayTestVideo,
        )
        Spacer(Modifier.height(12.dp))
    }
}
