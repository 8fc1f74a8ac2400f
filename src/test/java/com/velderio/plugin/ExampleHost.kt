/*
 * Runs the plug-in under Robolectric as the Flutter engine would. FlutterHost builds an Activity,
 * a messenger and a view registry, attaches the plug-in in its init, and records each message sent
 * toward Dart in heard as "channel method arguments". Its helpers call methods, create views and
 * click ads, then run the main looper so the ad events posted there arrive before anything is
 * checked. ExampleHost plays one scripted session with echo on and prints each reply and each
 * event.
 */
package com.velderio.plugin

import android.app.Activity
import android.os.Looper
import android.view.ViewGroup

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.platform.PlatformView
import io.flutter.plugin.platform.PlatformViewRegistry

import java.time.Duration

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Does the Flutter engine's part under Robolectric: attaches VelderioPlugin to an Activity as the
 * engine does, then stands for the app's Dart side, keeping every reply and every message it hears.
 */
@RunWith(RobolectricTestRunner::class)
abstract class FlutterHost {
    /**
     * setup() takes the activity through to resumed and visible, so android.R.id.content exists
     * for ads to be placed in.
     */
    val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    val content: ViewGroup = activity.findViewById<ViewGroup>(android.R.id.content)!!
    val messenger = BinaryMessenger()
    val registry = PlatformViewRegistry()
    val plugin = VelderioPlugin()
    /**
     * One entry per message, for example "velderio_plugin onAdLoad {viewId=splash_1}".
     */
    val heard = ArrayList<String>()
    var echo = false

    init {
        // Set before the plug-in is attached, so messages sent while attaching are recorded too.
        messenger.dart = { channel, method, arguments ->
            heard += "$channel $method $arguments"
            if (echo) println("Dart hears on $channel: $method $arguments")
        }
        plugin.onAttachedToEngine(FlutterPlugin.FlutterPluginBinding(activity.applicationContext, messenger, registry))
        plugin.onAttachedToActivity(ActivityPluginBinding(activity))
    }

    /** Calls [method] on velderio_plugin as Dart does, lets the main looper run and gives the reply. */
    fun call(method: String, vararg arguments: Pair<String, Any?>): String {
        // Stays "no reply" if the handler does not answer before messenger.call returns.
        var reply = "no reply"
        messenger.call("velderio_plugin", method, mapOf(*arguments), object : MethodChannel.Result {
            override fun success(result: Any?) { reply = "$result" }
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { reply = "$errorCode: $errorMessage" }
            override fun notImplemented() { reply = "notImplemented" }
        })
        // Printed before idle(), so a reply line comes before the events that the call set off.
        if (echo) println("$method ${arguments.toMap()} -> $reply")
        // Runs the posted ad request and then the listener's posted sends, so heard is complete
        // when this returns.
        idle()
        return reply
    }

    /** Creates a platform view through the registry and adds it to the activity's content. */
    fun createView(viewType: String, vararg params: Pair<String, Any?>): PlatformView =
        registry.factories.getValue(viewType).create(activity, content.childCount, mapOf(*params))
            .also { content.addView(it.getView()); idle(2) }

    /** The ad last placed in [parent]: child 0 is the word "Ad", child 1 the Close button. */
    fun lastAd(parent: ViewGroup = content): ViewGroup = parent.getChildAt(parent.childCount - 1) as ViewGroup

    /**
     * Child 1 is the Close button; its click reports onReward for reward ads, then onAdDismiss,
     * and idle() delivers those.
     */
    fun close(ad: ViewGroup) = ad.getChildAt(1).performClick().also { idle() }

    /**
     * With 0 seconds it runs only the tasks due now; idle(2) also moves the clock on and runs
     * tasks delayed by up to 2 s.
     */
    fun idle(seconds: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))
}

/** The start: `mvn -q test -Dtest=ExampleHost` prints what Dart would see. */
class ExampleHost : FlutterHost() {
    @Test
    fun start() {
        echo = true
        // An empty appId shows the INIT_FAILED reply; the next line then initialises the SDK
        // properly.
        call("initSdk", "appId" to "")
        call("initSdk", "appId" to "demo_app", "channel" to "ch_official", "isDebug" to true)
        call("login", "userId" to "42")
        // Shows the reply for a method name the plug-in does not handle.
        call("unknownMethod")
        call("loadSplashAd", "adId" to "splash_pos", "viewId" to "splash_1")
        // The splash block sits inside the FrameLayout that loadSplashAd added last to content,
        // hence the nested lastAd.
        close(lastAd(lastAd()))
        call("loadInterstitialAd", "adId" to "interstitial_pos", "viewId" to "interstitial_1")
        // Clicking the block itself reports onAdClick and leaves the interstitial shown until the
        // next line closes it.
        lastAd().performClick()
        close(lastAd())
        call("loadRewardAd", "adId" to "reward_pos", "viewId" to "reward_1")
        close(lastAd())
        // An empty adId makes AdClient fail with 1002, so only onError is printed and nothing is
        // placed.
        call("loadRewardAd", "adId" to "", "viewId" to "reward_2")
        // Between detach and reattach a load finds no activity, so interstitial_2 shows only a
        // reply and no ad events.
        plugin.onDetachedFromActivityForConfigChanges()
        call("loadInterstitialAd", "adId" to "interstitial_pos", "viewId" to "interstitial_2")
        plugin.onReattachedToActivityForConfigChanges(ActivityPluginBinding(activity))
        call("loadInterstitialAd", "adId" to "interstitial_pos", "viewId" to "interstitial_3")
        close(lastAd())
        // Counts what is left in content after each ad that was shown has been closed.
        println("activity content children, all ads closed: ${content.childCount}")

        for ((viewType, posId) in listOf("velderio_banner_ad_view" to "banner_pos", "velderio_native_ad_view" to "native_pos")) {
            // The size goes in as width and height; the banner test shows the factory scales these
            // by display density to get px.
            val view = createView(viewType, "posId" to posId, "width" to 320, "height" to 50)
            val container = view.getView() as ViewGroup
            println("$viewType: ad of ${lastAd(container).width} x ${lastAd(container).height} px")
            // Only the native ad is closed, to show its height message falling to 0 before
            // dispose.
            if (viewType == "velderio_native_ad_view") close(lastAd(container))
            view.dispose()
            // The banner test expects the container to be empty once disposed.
            println("$viewType: ${container.childCount} children after dispose")
        }
    }
}
