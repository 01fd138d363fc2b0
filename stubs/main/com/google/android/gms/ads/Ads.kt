// Stand-in for Google Mobile Ads (com.google.android.gms.ads), which no registry here serves.
// Only the members the app calls; no network: a loaded banner shows a plain placeholder saying "Ad".
package com.google.android.gms.ads

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.TextView

class AdSize(val width: Int, val height: Int) {
    companion object {
        @JvmField val BANNER = AdSize(320, 50)
    }
}

class AdRequest private constructor() {
    class Builder {
        fun build() = AdRequest()
    }
}

object MobileAds {
    @JvmStatic fun initialize(context: Context) {}
}

class AdView(context: Context) : FrameLayout(context) {
    var adUnitId: String? = null
    private var size: AdSize? = null

    fun setAdSize(size: AdSize) { this.size = size }

    fun loadAd(request: AdRequest) {
        checkNotNull(size) { "The ad size must be set before loadAd" }
        checkNotNull(adUnitId) { "The ad unit id must be set before loadAd" }
        if (childCount > 0) return
        addView(
            TextView(context).apply {
                text = "Ad"
                gravity = Gravity.CENTER
                setTextColor(Color.WHITE)
                setBackgroundColor(Color.rgb(0x55, 0x5B, 0x70))
            },
            LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT),
        )
    }

    fun destroy() { removeAllViews() }
}
