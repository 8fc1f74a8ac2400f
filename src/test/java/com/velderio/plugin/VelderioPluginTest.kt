/*
 * Checks the plug-in end to end through FlutterHost: channel and factory registration, init and
 * login replies, full-screen ad events, activity detach, and the banner and native platform views.
 * The SDK is initialised before every test, so an ad request can only fail here from an empty id
 * or a missing activity. Event checks read heard after idle() has run. Native views are created
 * with content.childCount as their id, so the first is 0 and the second 1.
 */
package com.velderio.plugin

import android.view.ViewGroup

import com.velderio.plugin.view.NativeAdLoadListener
import com.velderio.plugin.view.VelderioNativeAdPlatformView

import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding

import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test

class VelderioPluginTest : FlutterHost() {
    /**
     * Takes the second space-separated word as the event name, so "velderio_plugin onAdShow
     * {viewId=inter}" gives "onAdShow" for events("inter").
     */
    private fun events(viewId: String) = heard.filter { it.contains("viewId=$viewId") }.map { it.split(" ")[1] }

    /**
     * Runs before each test; a failed init would make every later ad request fail with 1001.
     */
    @Before
    fun initSdk() {
        assertEquals("true", call("initSdk", "appId" to "app", "channel" to "ch", "isDebug" to true))
    }

    @Test
    fun registersChannelsAndViewFactories() {
        // The plug-in object itself is expected to be the handler for the main channel.
        assertSame(plugin, messenger.handlers["velderio_plugin"])
        assertEquals(setOf("velderio_native_ad_view", "velderio_banner_ad_view"), registry.factories.keys)
        // sizeChannel is static on the native view class; "ping" only shows that its name is
        // velderio_native_ad_size and that it reaches Dart.
        VelderioNativeAdPlatformView.sizeChannel!!.invokeMethod("ping", null)
        assertEquals("velderio_native_ad_size ping null", heard.last())
        assertEquals("notImplemented", call("unknown"))
    }

    @Test
    fun initSdkRefusesEmptyAppIdAndLoginReplies() {
        assertEquals("INIT_FAILED: appId is empty", call("initSdk", "appId" to ""))
        assertEquals("true", call("login", "userId" to "7"))
    }

    @Test
    fun fullScreenAdsShowOverTheActivityAndReportEvents() {
        assertEquals("true", call("loadSplashAd", "adId" to "s", "viewId" to "splash"))
        // Close removes the ad block, and onEnd removes the FrameLayout around it, which leaves 0
        // children.
        close(lastAd(lastAd()))
        assertEquals(0, content.childCount)
        assertEquals(listOf("onAdLoad", "onAdShow", "onAdDismiss"), events("splash"))

        assertEquals("true", call("loadInterstitialAd", "adId" to "i", "viewId" to "inter"))
        // Clicking the block reports onAdClick without closing the ad; idle() then delivers the
        // event.
        lastAd().performClick()
        idle()
        assertEquals(listOf("onAdLoad", "onAdShow", "onAdClick"), events("inter"))

        assertEquals("true", call("loadRewardAd", "adId" to "r", "viewId" to "reward"))
        // lastAd() finds the reward ad because it was added after the interstitial, which is still
        // shown.
        close(lastAd())
        assertEquals(listOf("onAdLoad", "onAdShow", "onReward", "onAdDismiss"), events("reward"))
    }

    @Test
    fun failedLoadReachesDartAsErrorAndRemovesTheSplash() {
        assertEquals("true", call("loadSplashAd", "adId" to "", "viewId" to "bad"))
        // The error from AdClient reaches Dart with viewId first, then code and msg.
        assertEquals("velderio_plugin onError {viewId=bad, code=1002, msg=posId is empty}", heard.last())
        // The splash container must be gone even though no ad was shown.
        assertEquals(0, content.childCount)
    }

    @Test
    fun loadsAnswerNoActivityUntilReattached() {
        plugin.onDetachedFromActivityForConfigChanges()
        // While detached, the reply is NO_ACTIVITY and no request is made.
        assertEquals("NO_ACTIVITY: Activity is null", call("loadRewardAd", "adId" to "r", "viewId" to "1"))
        plugin.onReattachedToActivityForConfigChanges(ActivityPluginBinding(activity))
        assertEquals("true", call("loadRewardAd", "adId" to "r", "viewId" to "2"))
        // No Close click, so only load and show are reported for the reattached request.
        assertEquals(listOf("onAdLoad", "onAdShow"), events("2"))
    }

    @Test
    fun bannerViewHoldsTheAdAtItsSizeInPx() {
        val banner = createView("velderio_banner_ad_view", "adId" to "b", "width" to 300, "height" to 60)
        val density = activity.resources.displayMetrics.density
        val ad = lastAd(banner.getView() as ViewGroup)
        // Width and height go in as 300 and 60 and must come out scaled by density: at density 2.0
        // the ad would be 600 x 120 px.
        assertEquals((300 * density).toInt() to (60 * density).toInt(), ad.width to ad.height)
        banner.dispose()
        assertEquals(0, (banner.getView() as ViewGroup).childCount)
        val empty = createView("velderio_banner_ad_view", "posId" to "", "width" to 300)
        // An empty posId makes the request fail, so the banner container stays empty.
        assertEquals(0, (empty.getView() as ViewGroup).childCount)
    }

    @Test
    fun nativeViewsReportTheirHeightsInDpUnderTheirOwnIds() {
        val native = createView("velderio_native_ad_view", "posId" to "n", "height" to 80)
        val other = createView("velderio_native_ad_view", "posId" to "n", "height" to 120)
        // Heights are sent in the units given, as doubles; each view id comes from
        // content.childCount when the view was created (0, then 1).
        assertTrue(heard.contains("velderio_native_ad_size onAdSizeChanged {viewId=0, height=80.0}"))
        assertTrue(heard.contains("velderio_native_ad_size onAdSizeChanged {viewId=1, height=120.0}"))
        close(lastAd(other.getView() as ViewGroup))
        // Closing sends height 0 only under the closed view's id, 1.
        assertEquals("velderio_native_ad_size onAdSizeChanged {viewId=1, height=0.0}", heard.last())
        native.dispose()
        assertEquals(0, (native.getView() as ViewGroup).childCount)
    }

    @Test
    fun nativeViewSendsHeightZeroWhenClosedOrFailed() {
        val native = createView("velderio_native_ad_view", "posId" to "n")
        close(lastAd(native.getView() as ViewGroup))
        assertEquals("velderio_native_ad_size onAdSizeChanged {viewId=0, height=0.0}", heard.last())
        heard.clear()
        // onError is called directly on a listener for the view, without any SDK request, to check
        // the failure path alone.
        NativeAdLoadListener(native as VelderioNativeAdPlatformView, activity).onError(1, "failed")
        idle()
        assertEquals(listOf("velderio_native_ad_size onAdSizeChanged {viewId=0, height=0.0}"), heard)
        heard.clear()
        createView("velderio_native_ad_view", "posId" to "")
        // An empty posId must send no size message at all, not even 0.
        assertEquals(emptyList<String>(), heard)
    }
}
