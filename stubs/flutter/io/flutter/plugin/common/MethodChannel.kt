// Stand-in for the Flutter engine's method channels (the engine is served by no registry here):
// only the members this plug-in calls. The messenger joins each channel's handler to the channel's
// name, and hands what the plug-in sends with invokeMethod to whatever the host set up as Dart.
package io.flutter.plugin.common

class BinaryMessenger {
    val handlers = HashMap<String, MethodChannel.MethodCallHandler>()
    var dart: (channel: String, method: String, arguments: Any?) -> Unit = { _, _, _ -> }

    /** Does what a Dart call on [channel] does: reaches the handler set for that name. */
    fun call(channel: String, method: String, arguments: Any?, result: MethodChannel.Result) =
        handlers[channel]?.onMethodCall(MethodCall(method, arguments), result) ?: result.notImplemented()
}

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {
    fun setMethodCallHandler(handler: MethodCallHandler?) {
        if (handler == null) messenger.handlers.remove(name) else messenger.handlers[name] = handler
    }

    /**
     * Runs the Dart side at once on the caller's thread; Flutter's invokeMethod sends an
     * asynchronous message instead.
     */
    fun invokeMethod(method: String, arguments: Any?) = messenger.dart(name, method, arguments)

    fun interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    interface Result {
        fun success(result: Any?)
        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)
        fun notImplemented()
    }
}

class MethodCall(val method: String, val arguments: Any?) {
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = (arguments as? Map<*, *>)?.get(key) as T?
}

class StandardMessageCodec private constructor() {
    companion object {
        val INSTANCE = StandardMessageCodec()
    }
}
