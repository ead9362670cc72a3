// Stand-in for Package of the RevenueCat client (com.revenuecat.purchases): a product offered in an
// offering. Only tests make them (Purchases.testState.packages).
package com.revenuecat.purchases

import com.revenuecat.purchases.models.StoreProduct

class Package(val identifier: String, val product: StoreProduct)
