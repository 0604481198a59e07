package com.telvovia.castreceiver.ui

import com.telvovia.castreceiver.premium.Premium

/** Refresca el estado premium tras el pago web. */
internal suspend fun pollWebPayment() = Premium.refresh()
