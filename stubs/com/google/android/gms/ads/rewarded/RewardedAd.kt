// Stand-in for RewardedAd, RewardedAdLoadCallback and RewardItem of the Google Mobile Ads SDK
// (com.google.android.gms.ads.rewarded), which is not served here: there is no ad server, so every
// load reports no fill and no ad exists.
package com.google.android.gms.ads.rewarded

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import com.google.android.gms.ads.AdLoadCallback
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.OnUserEarnedRewardListener

abstract class RewardedAd {
    abstract var fullScreenContentCallback: FullScreenContentCallback?

    abstract fun show(activity: Activity, onUserEarnedRewardListener: OnUserEarnedRewardListener)

    companion object {
        /**
         * Posts [AdLoadCallback.onAdFailedToLoad] with no fill to the main thread.
         */
        @JvmStatic
        fun load(context: Context, adUnitId: String, adRequest: AdRequest, loadCallback: RewardedAdLoadCallback) {
            Handler(Looper.getMainLooper()).post { loadCallback.onAdFailedToLoad(LoadAdError.noFill()) }
        }
    }
}

abstract class RewardedAdLoadCallback : AdLoadCallback<RewardedAd>()

/**
 * The reward of a watched ad; never given here, as no ad loads.
 */
interface RewardItem
