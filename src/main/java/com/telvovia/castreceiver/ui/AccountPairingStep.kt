package com.telvovia.castreceiver.ui

import com.telvovia.castreceiver.R
import com.telvovia.castreceiver.premium.Premium

internal suspend fun accountPairingStep(
    isTv: Boolean,
    context: android.content.Context,
    pairingState: androidx.compose.runtime.MutableState<com.telvovia.castreceiver.premium.Pairing?>,
    messageState: androidx.compose.runtime.MutableState<Int?>,
) {
    // Any failure sets the error message and leaves pairingState unchanged.
    runCatching { Premium.accounts.startPairing() }
        .onSuccess { pairing ->
            pairingState.value = pairing
            // On a TV the URL is not opened; the pairing is only stored in pairingState.
            if (!isTv) openUrl(context, pairing.url)
        }
        .onFailure { messageState.value = R.string.premium_pair_error }
}
