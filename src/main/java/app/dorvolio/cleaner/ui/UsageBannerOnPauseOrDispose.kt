/*
 * Serves as the pause-or-dispose result of a resume/pause lifecycle effect; it holds the effect
 * scope but does nothing when run.
 */
package app.dorvolio.cleaner.ui

import androidx.lifecycle.compose.LifecyclePauseOrDisposeEffectResult
import androidx.lifecycle.compose.LifecycleResumePauseEffectScope

class UsageBannerOnPauseOrDispose
constructor(private val scope: LifecycleResumePauseEffectScope) :
    LifecyclePauseOrDisposeEffectResult {
    override fun runPauseOrOnDisposeEffect() {
        scope.run {
            // Nothing to do on pause or dispose.
        }
    }
}
