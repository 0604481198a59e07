// Stand-in for Google Play Billing, which no registry here serves: only what Premium calls. Its store
// answers unpaid: a purchase never completes, and its catalogue is empty unless a test fills it.
package com.android.billingclient.api

import android.app.Activity
import android.content.Context

class ProductDetails(val productId: String, val subscriptionOfferDetails: List<SubscriptionOfferDetails>) {
    class SubscriptionOfferDetails(val basePlanId: String, val offerToken: String, val formattedPrice: String)
}

class BillingResult(val responseCode: Int)

fun interface PurchasesUpdatedListener {
    fun onPurchasesUpdated(billingResult: BillingResult, purchases: List<Any>?)
}

class BillingClient private constructor(private val listener: PurchasesUpdatedListener) {

    /** The products of the catalogue with this id. */
    fun queryProductDetails(productId: String): List<ProductDetails> = catalogue.filter { it.productId == productId }

    /** Opens no store: the flow ends at once as cancelled, so nothing is ever paid. */
    fun launchBillingFlow(activity: Activity, productDetails: ProductDetails, offerToken: String): BillingResult {
        listener.onPurchasesUpdated(BillingResult(BillingResponseCode.USER_CANCELED), null)
        return BillingResult(BillingResponseCode.OK)
    }

    object BillingResponseCode {
        const val OK = 0
        const val USER_CANCELED = 1
    }

    class Builder {
        private var listener = PurchasesUpdatedListener { _, _ -> }
        fun setListener(listener: PurchasesUpdatedListener) = apply { this.listener = listener }
        fun build() = BillingClient(listener)
    }

    companion object {
        fun newBuilder(context: Context) = Builder()

        /** The store's products; empty unless a test fills it. */
        val catalogue = mutableListOf<ProductDetails>()
    }
}
