// Stand-in for ConsentForm, ConsentRequestParameters and FormError of the User Messaging Platform
// consent SDK (com.google.android.ump), which is not served here. No form exists here.
package com.google.android.ump

import android.app.Activity

interface ConsentForm {
    fun show(activity: Activity, onConsentFormDismissedListener: OnConsentFormDismissedListener)

    fun interface OnConsentFormDismissedListener {
        fun onConsentFormDismissed(formError: FormError?)
    }
}

class ConsentRequestParameters internal constructor(val isTagForUnderAgeOfConsent: Boolean) {

    class Builder {
        private var tagForUnderAgeOfConsent = false

        fun setTagForUnderAgeOfConsent(tagForUnderAgeOfConsent: Boolean): Builder {
            this.tagForUnderAgeOfConsent = tagForUnderAgeOfConsent
            return this
        }

        fun build(): ConsentRequestParameters = ConsentRequestParameters(tagForUnderAgeOfConsent)
    }
}

class FormError(val errorCode: Int, val message: String) {

    override fun toString(): String = "FormError(errorCode=$errorCode, message=$message)"

    companion object {
        const val NO_FORM_AVAILABLE = 2
    }
}
