// Stand-in for PurchaseParams of the RevenueCat client (com.revenuecat.purchases): what to buy.
package com.revenuecat.purchases

import android.app.Activity
import com.revenuecat.purchases.Package

class PurchaseParams internal constructor(val activity: Activity, val packageToPurchase: Package) {

    class Builder(private val activity: Activity, private val packageToPurchase: Package) {
        fun build(): PurchaseParams = PurchaseParams(activity, packageToPurchase)
    }
}
