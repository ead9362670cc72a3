// Stand-in for the User Messaging Platform consent SDK (com.google.android.ump), which is not
// served here: consent info updates succeed, consent is not required and no form is available.
package com.google.android.ump

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper

object UserMessagingPlatform {
    private val consentInformation = LocalConsentInformation()

    @JvmStatic
    fun getConsentInformation(context: Context): ConsentInformation = consentInformation

    /**
     * No form is available here: posts [OnConsentFormLoadFailureListener.onConsentFormLoadFailure]
     * to the main thread.
     */
    @JvmStatic
    fun loadConsentForm(
        context: Context,
        onConsentFormLoadSuccessListener: OnConsentFormLoadSuccessListener,
        onConsentFormLoadFailureListener: OnConsentFormLoadFailureListener,
    ) {
        val error = FormError(FormError.NO_FORM_AVAILABLE, "No consent form is available")
        Handler(Looper.getMainLooper()).post { onConsentFormLoadFailureListener.onConsentFormLoadFailure(error) }
    }

    fun interface OnConsentFormLoadSuccessListener {
        fun onConsentFormLoadSuccess(consentForm: ConsentForm)
    }

    fun interface OnConsentFormLoadFailureListener {
        fun onConsentFormLoadFailure(formError: FormError)
    }

    /**
     * Consent info of this stand-in: unknown until an update, which always succeeds and finds
     * consent not required and no form.
     */
    private class LocalConsentInformation : ConsentInformation {
        @Volatile
        private var status = ConsentInformation.ConsentStatus.UNKNOWN

        override val consentStatus: Int
            get() = status

        override val isConsentFormAvailable: Boolean
            get() = false

        override fun requestConsentInfoUpdate(
            activity: Activity,
            params: ConsentRequestParameters,
            onConsentInfoUpdateSuccessListener: ConsentInformation.OnConsentInfoUpdateSuccessListener,
            onConsentInfoUpdateFailureListener: ConsentInformation.OnConsentInfoUpdateFailureListener,
        ) {
            Handler(Looper.getMainLooper()).post {
                status = ConsentInformation.ConsentStatus.NOT_REQUIRED
                onConsentInfoUpdateSuccessListener.onConsentInfoUpdateSuccess()
            }
        }
    }
}
