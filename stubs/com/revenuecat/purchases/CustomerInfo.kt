// Stand-in for CustomerInfo and the entitlement types of the RevenueCat client
// (com.revenuecat.purchases): what the user owns.
package com.revenuecat.purchases

class CustomerInfo(
    val allPurchasedProductIds: Set<String>,
    val activeSubscriptions: Set<String>,
    val entitlements: EntitlementInfos,
)

class EntitlementInfos(val all: Map<String, EntitlementInfo>) {
    operator fun get(identifier: String): EntitlementInfo? = all[identifier]
}

class EntitlementInfo(val identifier: String, val isActive: Boolean)
