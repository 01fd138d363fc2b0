package app.dorvolio.cleaner.ui

import android.app.Activity
import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import com.google.android.gms.ads.MobileAds
import com.google.android.ump.ConsentInformation
import com.google.android.ump.ConsentRequestParameters
import com.google.android.ump.UserMessagingPlatform

/**
 * Gates ad loading behind the Google UMP (User Messaging Platform) consent flow.
 *
 * canShowAds flips to true only after ConsentInformation.canRequestAds() reports true, and
 * MobileAds.initialize is not called before that.
 *
 * privacyOptions is true when the consent manager reports the Privacy options entry point is required.
 */
object AdConsent {
    /** Becomes true once UMP reports ads may be requested. Gate MobileAds init and loadAd on this. */
    val canShowAds = mutableStateOf(false)
    /**
     * True when the consent manager requires a Privacy options entry point.
     */
    val privacyOptions = mutableStateOf(false)

    private var started = false

    /**
     * Request a consent info update and, if a form is required, load and show it. Every callback is
     * wrapped so failures are swallowed.
     */
    fun gather(activity: Activity) {
        runCatching {
            val info = UserMessagingPlatform.getConsentInformation(activity)
            // Surface the privacy-options entry point as soon as we know, even before consent.
            refresh(activity, info)

            val params = ConsentRequestParameters.Builder().build()
            info.requestConsentInfoUpdate(
                activity,
                params,
                {
                    // If loading or showing the form throws, refresh still runs, so cached consent
                    // can still unlock ads.
                    runCatching {
                        UserMessagingPlatform.loadAndShowConsentFormIfRequired(activity) {
                            refresh(activity, info)
                        }
                    }.onFailure { refresh(activity, info) }
                },
                {
                    // Info-update failure: fall back to whatever consent state is already cached.
                    refresh(activity, info)
                },
            )
        }
    }

    /** Show the privacy options form. */
    fun showPrivacyOptions(activity: Activity) {
        runCatching {
            val info = UserMessagingPlatform.getConsentInformation(activity)
            UserMessagingPlatform.showPrivacyOptionsForm(activity) {
                refresh(activity, info)
            }
        }
    }

    private fun refresh(ctx: Context, info: ConsentInformation) {
        runCatching {
            // Recomputed on every refresh, so this can turn false again. canShowAds never goes
            // back to false.
            privacyOptions.value = info.privacyOptionsRequirementStatus ==
                ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED
            // refresh runs before the update, after the form and after a failure. started limits
            // init and unlock to the first refresh where canRequestAds is true.
            if (info.canRequestAds() && !started) {
                started = true
                // MobileAds.initialize off the main thread, then unlock banners.
                val appContext = ctx.applicationContext
                Thread { runCatching { MobileAds.initialize(appContext) } }.start()
                // Set right after the thread starts, so banners may call loadAd before initialize
                // finishes.
                canShowAds.value = true
            }
        }
    }
}
