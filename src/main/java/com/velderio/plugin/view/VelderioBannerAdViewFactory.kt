/*
 * Turns the creation parameters sent from Dart into one banner view per request.
 */
package com.velderio.plugin.view

import android.app.Activity
import android.content.Context

import io.flutter.plugin.common.StandardMessageCodec
import io.flutter.plugin.platform.PlatformView
import io.flutter.plugin.platform.PlatformViewFactory

/**
 * 横幅广告 PlatformViewFactory
 */
class VelderioBannerAdViewFactory(
    private val activityProvider: () -> Activity?
) : PlatformViewFactory(StandardMessageCodec.INSTANCE) {

    override fun create(context: Context, viewId: Int, args: Any?): PlatformView {
        // Arguments that are not a map are treated as an empty map, so every field takes its
        // fallback.
        val params = (args as? Map<*, *>) ?: emptyMap<String, Any>()
        // posId is used if present, otherwise adId, and either is converted to a string. If both
        // are missing the result is "", and no ad is loaded.
        val posId = (params["posId"] ?: params["adId"])?.toString() ?: ""
        // Any Number is accepted and truncated, so 320.7 becomes 320. Missing or non-numeric
        // values become 0.
        val width = (params["width"] as? Number)?.toInt() ?: 0
        val height = (params["height"] as? Number)?.toInt() ?: 0
        // If no Activity is attached when Flutter creates the view, creation fails with this
        // exception.
        val activity = activityProvider()
            ?: throw IllegalStateException("Activity is null")
        return VelderioBannerAdPlatformView(
            activity = activity,
            context = context,
            posId = posId,
            widthDp = width,
            heightDp = height
        )
    }
}
