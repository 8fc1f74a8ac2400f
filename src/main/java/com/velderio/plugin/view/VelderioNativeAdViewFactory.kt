/*
 * Builds a native ad view from Dart's creation parameters. It passes on Flutter's platform view
 * id, so later height reports on the shared channel can be matched to the right widget.
 */
package com.velderio.plugin.view

import android.app.Activity
import android.content.Context

import io.flutter.plugin.common.StandardMessageCodec
import io.flutter.plugin.platform.PlatformView
import io.flutter.plugin.platform.PlatformViewFactory

/**
 * PlatformViewFactory：根据 creationParams 中 posId(adId)、width、height 创建原生信息流 PlatformView。
 */
class VelderioNativeAdViewFactory(
    private val activityProvider: () -> Activity?
) : PlatformViewFactory(StandardMessageCodec.INSTANCE) {

    override fun create(context: Context, viewId: Int, args: Any?): PlatformView {
        // Arguments that are not a map become an empty map, so every value takes its fallback.
        val params = (args as? Map<*, *>) ?: emptyMap<String, Any>()
        // posId is used if present, otherwise adId. If both are missing the result is "", and the
        // view loads nothing.
        val posId = (params["posId"] ?: params["adId"])?.toString() ?: ""
        // Numbers are truncated to whole dp, and missing or non-numeric values become 0, which
        // requests a 0px size.
        val width = (params["width"] as? Number)?.toInt() ?: 0
        val height = (params["height"] as? Number)?.toInt() ?: 0
        // If no Activity is attached at creation time, view creation throws.
        val activity = activityProvider()
            ?: throw IllegalStateException("Activity is null")
        return VelderioNativeAdPlatformView(
            activity = activity,
            context = context,
            viewId = viewId,
            posId = posId,
            widthDp = width,
            heightDp = height
        )
    }
}
