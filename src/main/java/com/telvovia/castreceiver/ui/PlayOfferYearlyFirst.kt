package com.telvovia.castreceiver.ui

import com.telvovia.castreceiver.premium.Plan
import com.telvovia.castreceiver.premium.PlayOffer

/** Muestra primero la anual. */
internal val PLAY_OFFER_YEARLY_FIRST_COMPARATOR: Comparator<PlayOffer> =
    compareByDescending<PlayOffer> { it.plan == Plan.YEARLY }
