/*
 * Shows one banner ad centered in a full-width 50dp box. The AdView is built once and reused, a
 * load is requested only after AdConsent.canShowAds turns true, and the view is destroyed when the
 * composable leaves composition; load and destroy failures are swallowed.
 */
package app.dorvolio.cleaner.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView

/** A standard 50dp inline AdView. It loads no ad until consent allows ad requests. */
@Composable
fun AdBanner(modifier: Modifier = Modifier) {
    val context = LocalContext.current
    // remember keeps one AdView across recompositions, so the AndroidView factory below hands back
    // this same instance.
    val ad = remember {
        AdView(context).apply {
            setAdSize(AdSize.BANNER)
            adUnitId = AdConfig.BANNER_UNIT
        }
    }
    // Reading the state here makes consent changes recompose this composable and re-key the load
    // effect.
    val canShow by AdConsent.canShowAds
    // Load once consent allows ad requests. LaunchedEffect re-runs whenever the consent state changes.
    LaunchedEffect(canShow) {
        if (canShow) {
            runCatching { ad.loadAd(AdRequest.Builder().build()) }
        }
    }
    DisposableEffect(ad) {
        // Keyed on the remembered ad, this runs only when the composable leaves composition.
        onDispose { runCatching { ad.destroy() } }
    }
    Box(modifier.fillMaxWidth().height(50.dp), contentAlignment = Alignment.Center) {
        AndroidView(factory = { ad })
    }
}
