/*
 * Turns SDK ad callbacks into height reports for one native view. Load and show each start the
 * view's height polling from attempt 0. Dismiss and error instead post a height of 0 to Dart, so
 * the slot collapses. Click only runs the base behaviour.
 */
package com.velderio.plugin.view

import android.content.Context
import android.os.Handler
import android.os.Looper

import com.velderio.ssp.ad.bean.SSPAd
import com.velderio.ssp.ad.listener.AdLoadAdapter

class NativeAdLoadListener(private val view: VelderioNativeAdPlatformView, private val context: Context) : AdLoadAdapter() {


    override fun onAdClick(ad: SSPAd) {
        super.onAdClick(ad)
    }

    override fun onAdDismiss(ad: SSPAd) {
        super.onAdDismiss(ad)

        // invokeMethod must run on the platform thread, and nothing here fixes which thread the
        // callback arrives on, so the report is posted to the main looper.
        Handler(Looper.getMainLooper()).post {
            VelderioNativeAdPlatformView.sizeChannel?.invokeMethod("onAdSizeChanged", mapOf("viewId" to view.viewId, "height" to 0f))
        }
    }

    override fun onAdLoad(ad: SSPAd) {
        super.onAdLoad(ad)
        // 在 onAdLoad 后延迟获取广告高度
        view.reportAdHeight(context, 0)
    }

    override fun onAdShow(ad: SSPAd) {
        super.onAdShow(ad)
        // This starts a second polling chain next to the one from onAdLoad, so the same height can
        // be reported twice.
        view.reportAdHeight(context, 0)
    }

    override fun onError(code: Int, msg: String?) {
        super.onError(code, msg)
        // 加载失败时清空高度
        Handler(Looper.getMainLooper()).post {
            VelderioNativeAdPlatformView.sizeChannel?.invokeMethod("onAdSizeChanged", mapOf("viewId" to view.viewId, "height" to 0f))
        }
    }
}
