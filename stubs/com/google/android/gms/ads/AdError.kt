// Stand-in for AdError and LoadAdError of the Google Mobile Ads SDK (com.google.android.gms.ads),
// which is not served here.
package com.google.android.gms.ads

/**
 * Why an ad failed.
 */
open class AdError(val code: Int, val message: String, val domain: String) {

    override fun toString(): String = "AdError(code=$code, message=$message, domain=$domain)"
}

/**
 * Why an ad failed to load.
 */
class LoadAdError(code: Int, message: String, domain: String) : AdError(code, message, domain) {

    internal companion object {
        /** The answer to every load here: there is no ad server, so nothing fills it. */
        fun noFill(): LoadAdError = LoadAdError(3, "No fill.", "com.google.android.gms.ads")
    }
}
