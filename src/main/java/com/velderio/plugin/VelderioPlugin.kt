/*
 * Receives Dart calls on the "velderio_plugin" channel, fills in defaults for missing arguments
 * and forwards them to VelderioAdManager. Missing context or Activity is answered with an error
 * code instead. On engine attach it hands the same channel to VelderioAdManager, puts a second
 * channel in the native view's companion for height reports, and registers two view factories.
 * Each factory gets a lambda that reads the activity field, so a view sees the Activity current
 * when it is created, not when the factory was registered. The ActivityAware callbacks keep that
 * field up to date. Only the attach callbacks also pass it to VelderioAdManager.setActivity.
 */
package com.velderio.plugin

import android.app.Activity
import android.content.Context

import com.velderio.plugin.view.VelderioBannerAdViewFactory
import com.velderio.plugin.view.VelderioNativeAdPlatformView
import com.velderio.plugin.view.VelderioNativeAdViewFactory

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/**
 * Bridges Dart calls to VelderioAdManager and registers the native and banner ad platform views;
 * keeps the current Activity because ad loads need one.
 */
class VelderioPlugin : FlutterPlugin, MethodChannel.MethodCallHandler, ActivityAware {
    /**
     * Assigned in onAttachedToEngine. onDetachedFromEngine reads it, so a detach with no prior
     * attach throws UninitializedPropertyAccessException.
     */
    private lateinit var channel: MethodChannel
    /**
     * Null between a detach and the next attach. Ad load calls made then reply NO_ACTIVITY, and
     * both factories throw when asked for a view.
     */
    private var activity: Activity? = null
    /**
     * Holds the application context from the first attach. It is never cleared, so initSdk keeps
     * working across Activity changes.
     */
    private var context: Context? = null

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        channel = MethodChannel(flutterPluginBinding.binaryMessenger, "velderio_plugin")
        channel.setMethodCallHandler(this)
        context = flutterPluginBinding.applicationContext
        // VelderioAdManager gets the very same channel object that this class answers calls on.
        VelderioAdManager.setChannel(channel)
        // 初始化原生广告尺寸通道
        val nativeAdSizeChannel = MethodChannel(flutterPluginBinding.binaryMessenger, "velderio_native_ad_size")
        // Shared by every native ad view through a companion field, so each height report from any
        // view goes to this one channel, tagged with that view's id.
        VelderioNativeAdPlatformView.sizeChannel = nativeAdSizeChannel

        // 注册原生信息流 PlatformView
        flutterPluginBinding.platformViewRegistry.registerViewFactory(
            "velderio_native_ad_view",
            VelderioNativeAdViewFactory { activity }
        )

        // 注册横幅广告 PlatformView
        flutterPluginBinding.platformViewRegistry.registerViewFactory(
            "velderio_banner_ad_view",
            VelderioBannerAdViewFactory { activity }
        )
    }

    /**
     * Every branch must reply exactly once. initSdk and login pass the result to VelderioAdManager
     * and do not reply here. Method names that are not listed get notImplemented.
     */
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "initSdk" -> {
                val appId = call.argument<String>("appId") ?: ""
                // Missing values fall back: appId to an empty string, channel to "ch_official",
                // isDebug to false.
                val channelId = call.argument<String>("channel") ?: "ch_official"
                val isDebug = call.argument<Boolean>("isDebug") ?: false
                
                // The result is handed to VelderioAdManager.initSdk, which is then responsible for
                // replying; the error branch runs only when no context is set.
                context?.let {
                    VelderioAdManager.initSdk(it, appId, channelId, isDebug, result)
                } ?: result.error("NO_CONTEXT", "Context is null", null)
            }
            "login" -> {
                // A missing userId is sent as "1", not as an empty string.
                val userId = call.argument<String>("userId") ?: "1"
                VelderioAdManager.login(userId, result)
            }
            "loadSplashAd" -> {
                val adId = call.argument<String>("adId") ?: ""
                val viewId = call.argument<String>("viewId") ?: ""
                activity?.let {
                    VelderioAdManager.loadSplashAd(it, adId, viewId)
                    // The reply is sent as soon as loadSplashAd returns. It only confirms that the
                    // request was passed on; no load result comes back in this reply.
                    result.success(true)
                } ?: result.error("NO_ACTIVITY", "Activity is null", null)
            }
            "loadInterstitialAd" -> {
                val adId = call.argument<String>("adId") ?: ""
                val viewId = call.argument<String>("viewId") ?: ""
                activity?.let {
                    VelderioAdManager.loadInterstitialAd(it, adId, viewId)
                    result.success(true)
                } ?: result.error("NO_ACTIVITY", "Activity is null", null)
            }
            "loadRewardAd" -> {
                val adId = call.argument<String>("adId") ?: ""
                val viewId = call.argument<String>("viewId") ?: ""
                activity?.let {
                    VelderioAdManager.loadRewardAd(it, adId, viewId)
                    result.success(true)
                } ?: result.error("NO_ACTIVITY", "Activity is null", null)
            }
            else -> result.notImplemented()
        }
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // Only the call handler is cleared. The registered factories stay in place, and the
        // companion sizeChannel still refers to the channel from this attach.
        channel.setMethodCallHandler(null)
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        activity = binding.activity
        // The new Activity is pushed to VelderioAdManager as well as stored here, so both see the
        // same instance.
        VelderioAdManager.setActivity(activity)
    }

    override fun onDetachedFromActivityForConfigChanges() {
        // While a configuration change is in progress the field is null, so load calls made in
        // that window reply NO_ACTIVITY.
        activity = null
    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        activity = binding.activity
        VelderioAdManager.setActivity(activity)
    }

    override fun onDetachedFromActivity() {
        activity = null
    }
}
