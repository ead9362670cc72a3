// Stand-in for the banner AdView of the Google Mobile Ads SDK (com.google.android.gms.ads), which
// is not served here: a view usable in layouts that stays empty, as no ad server fills it.
package com.google.android.gms.ads

import android.content.Context
import android.util.AttributeSet
import android.util.Log
import android.widget.FrameLayout

class AdView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : FrameLayout(context, attrs, defStyleAttr) {

    /**
     * There is no ad server: the banner gets no fill and stays empty.
     */
    fun loadAd(adRequest: AdRequest) {
        Log.d("AdView", "No fill: no ad server here")
    }
}
