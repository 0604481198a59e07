package com.telvovia.castreceiver.premium

import com.android.billingclient.api.ProductDetails

/** A purchasable plan: product details plus the offer's token and price. */
data class PlayOffer(
    val plan: Plan,
    val price: String,
    val details: ProductDetails,
    val offerToken: String,
)
