// Stand-in for FullScreenContentCallback of the Google Mobile Ads SDK (com.google.android.gms.ads),
// which is not served here. No full-screen ad ever loads here, so it is never called.
package com.google.android.gms.ads

abstract class FullScreenContentCallback {
    open fun onAdDismissedFullScreenContent() {}

    open fun onAdFailedToShowFullScreenContent(adError: AdError) {}

    open fun onAdShowedFullScreenContent() {}
}
