// Stand-in for Google's User Messaging Platform (com.google.android.ump), which no registry here serves.
// Only the members the app calls. The info update always succeeds; the consent form stands for a user
// who consents, kept in the app's own preferences; the privacy-options form is a plain dialog that calls
// back when it is closed.
package com.google.android.ump

import android.app.Activity
import android.app.AlertDialog
import android.content.Context

class FormError(val errorCode: Int, val message: String)

class ConsentRequestParameters private constructor() {
    class Builder {
        fun build() = ConsentRequestParameters()
    }
}

interface ConsentInformation {
    enum class PrivacyOptionsRequirementStatus { UNKNOWN, NOT_REQUIRED, REQUIRED }

    fun interface OnConsentInfoUpdateSuccessListener { fun onConsentInfoUpdateSuccess() }
    fun interface OnConsentInfoUpdateFailureListener { fun onConsentInfoUpdateFailure(error: FormError) }

    val privacyOptionsRequirementStatus: PrivacyOptionsRequirementStatus
    fun canRequestAds(): Boolean
    fun requestConsentInfoUpdate(
        activity: Activity,
        params: ConsentRequestParameters,
        onSuccess: OnConsentInfoUpdateSuccessListener,
        onFailure: OnConsentInfoUpdateFailureListener,
    )
}

object UserMessagingPlatform {
    fun interface OnConsentFormDismissedListener { fun onConsentFormDismissed(error: FormError?) }

    private const val PREFS = "ump_stand_in"
    private const val CONSENTED = "consented"

    private fun prefs(context: Context) = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    @JvmStatic fun getConsentInformation(context: Context): ConsentInformation = object : ConsentInformation {
        private val consented get() = prefs(context).getBoolean(CONSENTED, false)
        override val privacyOptionsRequirementStatus
            get() = if (consented) ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED
            else ConsentInformation.PrivacyOptionsRequirementStatus.UNKNOWN
        override fun canRequestAds() = consented
        override fun requestConsentInfoUpdate(
            activity: Activity,
            params: ConsentRequestParameters,
            onSuccess: ConsentInformation.OnConsentInfoUpdateSuccessListener,
            onFailure: ConsentInformation.OnConsentInfoUpdateFailureListener,
        ) = onSuccess.onConsentInfoUpdateSuccess()
    }

    @JvmStatic fun loadAndShowConsentFormIfRequired(activity: Activity, listener: OnConsentFormDismissedListener) {
        prefs(activity).edit().putBoolean(CONSENTED, true).apply()
        listener.onConsentFormDismissed(null)
    }

    @JvmStatic fun showPrivacyOptionsForm(activity: Activity, listener: OnConsentFormDismissedListener) {
        AlertDialog.Builder(activity)
            .setTitle("Privacy options")
            .setPositiveButton(android.R.string.ok, null)
            .setOnDismissListener { listener.onConsentFormDismissed(null) }
            .show()
    }
}
