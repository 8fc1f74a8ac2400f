/*
 * Creates a full-size FrameLayout and, when a position id is given, asks VelderioAdManager during
 * construction to load a banner into it. The size is converted from dp to pixels first. dispose
 * only removes the container's child views.
 */
package com.velderio.plugin.view

import android.app.Activity
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

import com.velderio.plugin.VelderioAdManager

import io.flutter.plugin.platform.PlatformView

/**
 * 横幅广告 PlatformView
 */
class VelderioBannerAdPlatformView(
    private val activity: Activity,
    context: Context,
    private val posId: String,
    private val widthDp: Int,
    private val heightDp: Int
) : PlatformView {

    private val container: FrameLayout = FrameLayout(context).apply {
        layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
    }

    init {
        // With an empty posId the view stays an empty container and no load is made.
        if (posId.isNotEmpty()) {
            loadBannerAd(context)
        }
    }

    private fun loadBannerAd(context: Context) {
        val density = context.resources.displayMetrics.density
        // Example: 320dp at density 2.75 gives 880px. Zero or negative dp is passed on as 0px.
        val widthPx = if (widthDp > 0) (widthDp * density).toInt() else 0
        val heightPx = if (heightDp > 0) (heightDp * density).toInt() else 0

        // Combines the creation time with this object's hash code, so two banners made in the same
        // millisecond usually still get different ids.
        val viewId = "banner_${System.currentTimeMillis()}_${hashCode()}"
        VelderioAdManager.loadBannerAdIntoView(
            activity = activity,
            posId = posId,
            viewId = viewId,
            platformViewContainer = container,
            widthPx = widthPx,
            heightPx = heightPx
        )
    }

    override fun getView(): View = container

    override fun dispose() {
        // Nothing is released through VelderioAdManager here. Only the container's children are
        // removed.
        container.removeAllViews()
    }
}
