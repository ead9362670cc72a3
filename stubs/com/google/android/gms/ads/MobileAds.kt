// Stand-in for MobileAds of the Google Mobile Ads SDK (com.google.android.gms.ads), which is not
// served here: there is no ad service, so initializing only calls the listener back.
package com.google.android.gms.ads

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.google.android.gms.ads.initialization.InitializationStatus
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener

object MobileAds {

    /**
     * Calls [listener] back on the main thread; nothing else happens.
     */
    @JvmStatic
    fun initialize(context: Context, listener: OnInitializationCompleteListener) {
        Handler(Looper.getMainLooper()).post {
            listener.onInitializationComplete(object : InitializationStatus {})
        }
    }
}
