// Stand-in for AdRequest of the Google Mobile Ads SDK (com.google.android.gms.ads), which is not
// served here: a request carries nothing, as no ad server answers it.
package com.google.android.gms.ads

class AdRequest internal constructor() {

    class Builder {
        fun build(): AdRequest = AdRequest()
    }
}
