// Stand-in for AdLoadCallback and OnUserEarnedRewardListener of the Google Mobile Ads SDK
// (com.google.android.gms.ads), which is not served here.
package com.google.android.gms.ads

import com.google.android.gms.ads.rewarded.RewardItem

/**
 * Receives the outcome of a full-screen ad load; here always [onAdFailedToLoad] with no fill.
 */
abstract class AdLoadCallback<AdT> {
    open fun onAdLoaded(ad: AdT) {}

    open fun onAdFailedToLoad(loadAdError: LoadAdError) {}
}

fun interface OnUserEarnedRewardListener {
    fun onUserEarnedReward(rewardItem: RewardItem)
}
