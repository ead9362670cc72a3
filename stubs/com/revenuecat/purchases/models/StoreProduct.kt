// Stand-in for StoreProduct, Price and StoreTransaction of the RevenueCat client
// (com.revenuecat.purchases.models). Only tests make products (Purchases.testState.packages).
package com.revenuecat.purchases.models

/**
 * A store product: [isSubscription] is false for a one-time purchase.
 */
class StoreProduct(val id: String, val price: Price, val isSubscription: Boolean)

/**
 * A price, [formatted] as the store shows it, e.g. "$0.99".
 */
class Price(val formatted: String)

/**
 * The record of a purchase.
 */
class StoreTransaction(val productIds: List<String>)
