// Stand-in for the maker's ad SDK (not rebuilt here): no network and no real ads. init refuses an
// empty appId; a request before a successful init, or with an empty posId, fails with onError;
// otherwise the ad is a placeholder block, the word "Ad" and a "Close" button, that the client
// places in the given container (full-screen ads over the activity's content).
package com.velderio.ssp.ad.core

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

import com.velderio.ssp.ad.bean.SSPAd
import com.velderio.ssp.ad.listener.AdLoadAdapter

object AdSdk {
    internal var initialized = false
    var userId: String? = null

    /** Calls [callback] with null once initialised, or with the reason it refuses. */
    fun init(context: Context, appId: String, channel: String, debug: Boolean, callback: (error: String?) -> Unit) {
        if (appId.isEmpty()) return callback("appId is empty")
        initialized = true
        callback(null)
    }
}

class AdClient(private val activity: Activity) {
    private val placed = ArrayList<View>()

    fun requestSplashAd(posId: String, container: ViewGroup, listener: AdLoadAdapter) =
        request(posId, container, MATCH_PARENT, MATCH_PARENT, listener)

    fun requestInterstitialAd(posId: String, listener: AdLoadAdapter) = requestOverContent(posId, listener, false)

    fun requestRewardAd(posId: String, listener: AdLoadAdapter) = requestOverContent(posId, listener, true)

    /** Width 0 fills the container, height 0 wraps the ad. */
    fun requestBannerAd(posId: String, container: ViewGroup, widthPx: Int, heightPx: Int, listener: AdLoadAdapter) =
        request(posId, container, widthPx, heightPx, listener)

    fun requestNativeAd(posId: String, container: ViewGroup, widthPx: Int, heightPx: Int, listener: AdLoadAdapter) =
        request(posId, container, widthPx, heightPx, listener)

    fun release() {
        placed.forEach { (it.parent as? ViewGroup)?.removeView(it) }
        placed.clear()
    }

    private fun requestOverContent(posId: String, listener: AdLoadAdapter, reward: Boolean) =
        request(posId, activity.findViewById<ViewGroup>(android.R.id.content)!!, MATCH_PARENT, MATCH_PARENT, listener, reward)

    private fun request(
        posId: String, container: ViewGroup, widthPx: Int, heightPx: Int, listener: AdLoadAdapter, reward: Boolean = false
    ) {
        Handler(Looper.getMainLooper()).post {
            if (!AdSdk.initialized) return@post listener.onError(1001, "SDK is not initialised")
            if (posId.isEmpty()) return@post listener.onError(1002, "posId is empty")
            val ad = SSPAd()
            val block = LinearLayout(activity).apply {
                orientation = LinearLayout.VERTICAL
                gravity = Gravity.CENTER
                minimumHeight = (60 * activity.resources.displayMetrics.density).toInt()
                setBackgroundColor(Color.rgb(255, 224, 130))
                setOnClickListener { listener.onAdClick(ad) }
                addView(TextView(activity).apply { text = "Ad"; setTextColor(Color.BLACK) })
            }
            block.addView(Button(activity).apply {
                text = "Close"
                setTextColor(Color.WHITE)
                setBackgroundColor(Color.rgb(55, 71, 79))
                setOnClickListener {
                    if (reward) listener.onReward(ad)
                    listener.onAdDismiss(ad)
                    container.removeView(block)
                }
            })
            container.addView(block, ViewGroup.LayoutParams(if (widthPx == 0) MATCH_PARENT else widthPx, if (heightPx == 0) WRAP_CONTENT else heightPx))
            placed += block
            listener.onAdLoad(ad)
            listener.onAdShow(ad)
        }
    }
}
