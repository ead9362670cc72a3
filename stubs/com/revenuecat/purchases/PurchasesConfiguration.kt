// Stand-in for PurchasesConfiguration of the RevenueCat client (com.revenuecat.purchases).
package com.revenuecat.purchases

import android.content.Context

/**
 * Unlike RevenueCat's, holds only context and API key.
 */
class PurchasesConfiguration internal constructor(val context: Context, val apiKey: String) {

    override fun toString(): String = "PurchasesConfiguration(apiKey=$apiKey)"

    class Builder(private val context: Context, private val apiKey: String) {
        fun build(): PurchasesConfiguration = PurchasesConfiguration(context.applicationContext ?: context, apiKey)
    }
}
