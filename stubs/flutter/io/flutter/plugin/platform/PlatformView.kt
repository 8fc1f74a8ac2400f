// Stand-in for the Flutter engine's platform views: only the members this plug-in calls. The
// registry keeps each factory by its view type, for the host to create views with.
package io.flutter.plugin.platform

import android.content.Context
import android.view.View

import io.flutter.plugin.common.StandardMessageCodec

interface PlatformView {
    fun getView(): View?
    fun dispose()
}

abstract class PlatformViewFactory(createArgsCodec: StandardMessageCodec) {
    abstract fun create(context: Context, viewId: Int, args: Any?): PlatformView
}

class PlatformViewRegistry {
    val factories = HashMap<String, PlatformViewFactory>()

    /**
     * A second factory for a type replaces the first here; Flutter's registry keeps the first and
     * returns false.
     */
    fun registerViewFactory(viewTypeId: String, factory: PlatformViewFactory): Boolean =
        factories.put(viewTypeId, factory) == null
}
