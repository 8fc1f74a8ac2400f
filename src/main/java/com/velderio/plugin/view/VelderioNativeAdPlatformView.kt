/*
 * Hosts a native ad in a FrameLayout. With a non-empty posId, construction creates an AdClient
 * that requests the ad into the container at a pixel size. The ad listener then calls
 * reportAdHeight, which polls the first child's laid-out height with growing delays. The height is
 * sent in dp over the shared companion channel, tagged with viewId. dispose clears the container
 * and releases the client.
 */
package com.velderio.plugin.view

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

import com.velderio.ssp.ad.core.AdClient

import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.platform.PlatformView

/**
 * PlatformView：原生信息流广告容器。
 */
class VelderioNativeAdPlatformView(
    private val activity: Activity,
    context: Context,
    internal val viewId: Int,
    internal val posId: String,
    private val widthDp: Int,
    private val heightDp: Int
) : PlatformView {

    private val container: FrameLayout = FrameLayout(context).apply {
        layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
    }

    /**
     * Kept so dispose can release it. It is null when posId was empty or after dispose.
     */
    private var adClient: AdClient? = null

    init {
        if (posId.isNotEmpty()) {
            loadAd(context)
        }
    }

    private fun loadAd(context: Context) {
        // Example: 300dp at density 3 requests 900px. A dp value of 0 requests 0px.
        val density = context.resources.displayMetrics.density
        adClient = AdClient(activity).apply {
            requestNativeAd(
                posId, container, (widthDp * density).toInt(), (heightDp * density).toInt(),
                NativeAdLoadListener(this@VelderioNativeAdPlatformView, context)
            )
        }
    }

    /**
     * 延迟获取广告实际高度并上报给 Flutter
     */
    internal fun reportAdHeight(context: Context, retryCount: Int) {
        val maxRetries = 5
        // Attempts 0 to 4 wait 200, 400, 600, 800 and 1000ms, up to 3000ms in all. After that the
        // chain stops without sending anything.
        if (retryCount >= maxRetries) {
            return
        }

        // 延迟 200ms * (retryCount + 1)
        val delay = (retryCount + 1) * 200
        container.postDelayed({
            if (container.childCount > 0) {
                val childView: View? = container.getChildAt(0)
                childView?.requestLayout()
                // A layout is requested first, and the height is read in a later post, so a
                // pending measurement has a chance to finish before it is read.
                container.requestLayout()

                childView?.post {
                    val density = context.resources.displayMetrics.density
                    val heightPx = childView.height
                    // Example: 540px at density 3 gives 180dp.
                    val heightDpVal = if (heightPx > 0) (heightPx / density) else 0f
                    // Heights of 10dp or less count as not laid out yet and lead to another
                    // attempt, not a report.
                    if (heightDpVal > 10f) {
                        Handler(Looper.getMainLooper()).post {
                            // Sent on the shared sizeChannel with this view's id, so Dart can
                            // tell which native view reported.
                            sizeChannel?.invokeMethod("onAdSizeChanged", mapOf("viewId" to viewId, "height" to heightDpVal))
                        }
                    } else {
                        reportAdHeight(context, retryCount + 1)
                    }
                }
            } else {
                // With no child yet, the ad has not been added, so polling goes on until the
                // attempts run out.
                reportAdHeight(context, retryCount + 1)
            }
        }, delay.toLong())
    }

    override fun getView(): View = container

    override fun dispose() {
        // Pending postDelayed polls are not cancelled. They may still run against the emptied
        // container and keep retrying until the fifth attempt.
        container.removeAllViews()
        try {
            // Exceptions from release are swallowed, so adClient is always set to null afterwards.
            adClient?.release()
        } catch (e: Exception) {
            // ignore
        }
        adClient = null
    }

    companion object {
        /**
         * Set by the plugin when it attaches to the engine. Until then it is null, and every size
         * report is skipped by the safe call.
         */
        var sizeChannel: MethodChannel? = null
    }
}
