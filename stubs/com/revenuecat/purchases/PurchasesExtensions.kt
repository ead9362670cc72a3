// Stand-in for the Kotlin callback helpers of the RevenueCat client (com.revenuecat.purchases):
// offerings and purchases answered from Purchases.testState, which only tests set.
package com.revenuecat.purchases

import android.os.Handler
import android.os.Looper
import com.revenuecat.purchases.models.StoreTransaction

/**
 * Posts the offerings to the main thread: a current offering holding the test's packages (none by
 * default).
 */
fun Purchases.getOfferingsWith(
    onError: (error: PurchasesError) -> Unit,
    onSuccess: (offerings: Offerings) -> Unit,
) {
    Handler(Looper.getMainLooper()).post {
        onSuccess(Offerings(Offering("default", Purchases.testState.packages.toList())))
    }
}

/**
 * Posts the purchase's outcome to the main thread: a store error (not a cancellation) unless a
 * test made purchases succeed.
 */
fun Purchases.purchaseWith(
    purchaseParams: PurchaseParams,
    onError: (error: PurchasesError, userCancelled: Boolean) -> Unit,
    onSuccess: (storeTransaction: StoreTransaction, customerInfo: CustomerInfo) -> Unit,
) {
    Handler(Looper.getMainLooper()).post {
        val state = Purchases.testState
        if (state.purchaseSucceeds) {
            val product = purchaseParams.packageToPurchase.product
            state.recordPurchase(product)
            onSuccess(StoreTransaction(listOf(product.id)), state.customerInfo())
        } else {
            onError(PurchasesError(PurchasesErrorCode.StoreProblemError), false)
        }
    }
}
