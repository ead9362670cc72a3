// Stand-in for the initialization types of the Google Mobile Ads SDK
// (com.google.android.gms.ads.initialization), which is not served here.
package com.google.android.gms.ads.initialization

/**
 * The outcome of MobileAds.initialize; it carries nothing here.
 */
interface InitializationStatus

fun interface OnInitializationCompleteListener {
    fun onInitializationComplete(initializationStatus: InitializationStatus)
}
