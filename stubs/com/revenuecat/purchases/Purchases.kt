// Stand-in for the RevenueCat client (com.revenuecat.purchases), a billing service's client: it
// answers as for a user who paid nothing. Only a test's own call may change that, through
// Purchases.testState (for tests only).
package com.revenuecat.purchases

import android.os.Handler
import android.os.Looper
import com.revenuecat.purchases.Package
import com.revenuecat.purchases.interfaces.ReceiveCustomerInfoCallback
import com.revenuecat.purchases.models.StoreProduct

class Purchases private constructor(val currentConfiguration: PurchasesConfiguration) {

    /**
     * Posts the user's customer info to the main thread: nothing bought unless a test said so.
     */
    fun getCustomerInfo(callback: ReceiveCustomerInfoCallback) {
        Handler(Looper.getMainLooper()).post { callback.onReceived(testState.customerInfo()) }
    }

    /**
     * Nothing is restored from a store here: posts the same customer info as [getCustomerInfo].
     */
    fun restorePurchases(callback: ReceiveCustomerInfoCallback) {
        Handler(Looper.getMainLooper()).post { callback.onReceived(testState.customerInfo()) }
    }

    /**
     * FOR TESTS ONLY: what the stand-in answers. Nothing in the app, its start or its settings
     * sets it; a test sets it through [Purchases.testState] and calls [reset] when done. By
     * default the user owns nothing, the current offering has no packages and a purchase fails
     * with [PurchasesErrorCode.StoreProblemError].
     */
    class TestState internal constructor() {
        /** Products the user owns: CustomerInfo.allPurchasedProductIds. */
        val purchasedProductIds: MutableSet<String> = LinkedHashSet()

        /** Product ids of the active subscriptions: CustomerInfo.activeSubscriptions. */
        val activeSubscriptions: MutableSet<String> = LinkedHashSet()

        /** Ids of the active entitlements: CustomerInfo.entitlements. */
        val activeEntitlements: MutableSet<String> = LinkedHashSet()

        /** Packages of the current offering, in order. */
        val packages: MutableList<Package> = ArrayList()

        /**
         * Whether a purchase succeeds. On success the package's product joins
         * [purchasedProductIds] (and [activeSubscriptions] when it is a subscription), and
         * [entitlementsGrantedByPurchase] join [activeEntitlements].
         */
        var purchaseSucceeds: Boolean = false

        /** Entitlement ids a successful purchase makes active. */
        val entitlementsGrantedByPurchase: MutableSet<String> = LinkedHashSet()

        /** Back to the unpaid defaults. */
        fun reset() {
            purchasedProductIds.clear()
            activeSubscriptions.clear()
            activeEntitlements.clear()
            packages.clear()
            purchaseSucceeds = false
            entitlementsGrantedByPurchase.clear()
        }

        internal fun customerInfo(): CustomerInfo = CustomerInfo(
            purchasedProductIds.toSet(),
            activeSubscriptions.toSet(),
            EntitlementInfos(activeEntitlements.associateWith { EntitlementInfo(it, true) }),
        )

        internal fun recordPurchase(product: StoreProduct) {
            purchasedProductIds.add(product.id)
            if (product.isSubscription) activeSubscriptions.add(product.id)
            activeEntitlements.addAll(entitlementsGrantedByPurchase)
        }
    }

    companion object {
        @Volatile
        private var instance: Purchases? = null

        /**
         * The instance made by the last [configure]; throws before the first.
         */
        @JvmStatic
        val sharedInstance: Purchases
            get() = instance ?: throw UninitializedPropertyAccessException(
                "Purchases is not configured: call Purchases.configure first"
            )

        @JvmStatic
        fun configure(configuration: PurchasesConfiguration): Purchases {
            val purchases = Purchases(configuration)
            instance = purchases
            return purchases
        }

        /**
         * FOR TESTS ONLY: see [TestState].
         */
        @JvmStatic
        val testState: TestState = TestState()
    }
}
