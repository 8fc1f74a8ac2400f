/*
 * Bridges Dart channel calls to the ad SDK. initSdk and login answer at once through the given
 * Result. Each load makes a fresh AdClient and gives it an AdEventListener keyed by the caller's
 * viewId, and the load methods themselves reply nothing. Every ad callback is posted to the main
 * looper and sent through the one shared channel, so setChannel must come first or those events
 * are dropped. Splash ads get a full-screen FrameLayout over the activity's content, and the
 * listener removes it when the ad is dismissed or fails.
 */
package com.velderio.plugin

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.ViewGroup
import android.widget.FrameLayout

import com.velderio.ssp.ad.bean.SSPAd
import com.velderio.ssp.ad.core.AdClient
import com.velderio.ssp.ad.core.AdSdk
import com.velderio.ssp.ad.listener.AdLoadAdapter

import io.flutter.plugin.common.MethodChannel

/**
 * Initialises the ad SDK, loads splash, interstitial, reward and banner ads, and reports each ad's
 * events to Dart on the plug-in channel with its viewId.
 */
object VelderioAdManager {
    /**
     * Read by every listener at delivery time; while it is null, invokeMethod is skipped and the
     * event is lost.
     */
    private var channel: MethodChannel? = null
    private var activity: Activity? = null

    fun setChannel(channel: MethodChannel) {
        this.channel = channel
    }

    fun setActivity(activity: Activity?) {
        this.activity = activity
    }

    /**
     * The SDK callback picks the reply: a null error gives true, any text gives INIT_FAILED with
     * that text, so an empty appId reaches Dart as "INIT_FAILED: appId is empty".
     */
    fun initSdk(context: Context, appId: String, channelId: String, isDebug: Boolean, result: MethodChannel.Result) {
        AdSdk.init(context, appId, channelId, isDebug) { error ->
            if (error == null) result.success(true) else result.error("INIT_FAILED", error, null)
        }
    }

    fun login(userId: String, result: MethodChannel.Result) {
        // Stored on the SDK's global object and answered true whatever the id, empty included.
        AdSdk.userId = userId
        result.success(true)
    }

    fun loadSplashAd(activity: Activity, adId: String, viewId: String) {
        // 开屏广告全屏盖在页面内容之上，关闭或失败后移除
        val content = activity.findViewById<ViewGroup>(android.R.id.content)!!
        val container = FrameLayout(activity)
        // Added as the last child, so it is drawn above the page, and sized to fill the content.
        content.addView(container, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        // onEnd removes the container itself; the SDK only removes its own ad block, so without
        // this a dismissed or failed splash would leave an empty overlay.
        AdClient(activity).requestSplashAd(adId, container, AdEventListener(viewId) { content.removeView(container) })
    }

    fun loadInterstitialAd(activity: Activity, adId: String, viewId: String) {
        // No container or onEnd here: the AdClient places full-screen ads over the content and
        // takes them off itself on Close.
        AdClient(activity).requestInterstitialAd(adId, AdEventListener(viewId))
    }

    fun loadRewardAd(activity: Activity, adId: String, viewId: String) {
        AdClient(activity).requestRewardAd(adId, AdEventListener(viewId))
    }

    fun loadBannerAdIntoView(
        activity: Activity,
        posId: String,
        viewId: String,
        platformViewContainer: ViewGroup,
        widthPx: Int,
        heightPx: Int
    ) {
        // Sizes go through in px; AdClient turns a width of 0 into fill-parent and a height of 0
        // into wrap-content.
        AdClient(activity).requestBannerAd(posId, platformViewContainer, widthPx, heightPx, AdEventListener(viewId))
    }

    /** Sends each callback to Dart under its own name; [onEnd] runs when the ad is dismissed or fails. */
    private class AdEventListener(private val viewId: String, private val onEnd: () -> Unit = {}) : AdLoadAdapter() {
        override fun onAdLoad(ad: SSPAd) = send("onAdLoad")
        override fun onAdShow(ad: SSPAd) = send("onAdShow")
        override fun onAdClick(ad: SSPAd) = send("onAdClick")
        override fun onReward(ad: SSPAd) = send("onReward")

        // onEnd runs before the send is queued, so the splash overlay is already gone when Dart
        // hears onAdDismiss.
        override fun onAdDismiss(ad: SSPAd) {
            onEnd()
            send("onAdDismiss")
        }

        override fun onError(code: Int, msg: String?) {
            onEnd()
            send("onError", mapOf("code" to code, "msg" to msg))
        }

        // Posting means Dart hears nothing until the main looper runs. The map puts viewId first
        // and then the extras, in order, so an error reads {viewId=bad, code=1002, msg=posId is
        // empty}.
        private fun send(method: String, extra: Map<String, Any?> = emptyMap()) {
            Handler(Looper.getMainLooper()).post {
                channel?.invokeMethod(method, mapOf("viewId" to viewId) + extra)
            }
        }
    }
}
