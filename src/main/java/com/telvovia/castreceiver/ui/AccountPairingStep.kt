/*
 * Starts an account pairing and stores the result in Compose state for the screen. On non-TV
 * devices it also opens the pairing URL. Any failure shows an error message resource instead.
 */
package com.telvovia.castreceiver.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.telvovia.castreceiver.R
import com.telvovia.castreceiver.premium.Pairing
import com.telvovia.castreceiver.premium.Premium

internal suspend fun accountPairingStep(
    isTv: Boolean,
    context: Context,
    pairingState: MutableState<Pairing?>,
    messageState: MutableState<Int?>,
) {
    // runCatching sends any thrown exception to onFailure, so pairingState keeps its old value
    // when pairing fails.
    runCatching { Premium.accounts.startPairing() }
        .onSuccess { pairing ->
            pairingState.value = pairing
            // On TV no URL is opened, and the pairing is only stored in pairingState.
            if (!isTv) openUrl(context, pairing.url)
        }
        .onFailure { messageState.value = R.string.premium_pair_error }
}
