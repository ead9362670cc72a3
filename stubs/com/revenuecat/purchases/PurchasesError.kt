// Stand-in for PurchasesError and PurchasesErrorCode of the RevenueCat client
// (com.revenuecat.purchases).
package com.revenuecat.purchases

class PurchasesError(val code: PurchasesErrorCode, val underlyingErrorMessage: String? = null) {
    val message: String
        get() = code.description

    override fun toString(): String = "PurchasesError(code=$code, message=$message, underlyingErrorMessage=$underlyingErrorMessage)"
}

/**
 * Unlike RevenueCat's enum, this has only StoreProblemError.
 */
enum class PurchasesErrorCode(val description: String) {
    StoreProblemError("There was a problem with the store."),
}
