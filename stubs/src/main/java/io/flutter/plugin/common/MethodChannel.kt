// Stand-in for Flutter's Android embedding (served by no registry): no codec, no engine.
package io.flutter.plugin.common

interface MessageCodec<T>

class StandardMessageCodec : MessageCodec<Any?> {
    companion object {
        @JvmField val INSTANCE = StandardMessageCodec()
    }
}

class BinaryMessenger(val toDart: (channel: String, method: String, arguments: Any?) -> Unit) {
    val handlers = HashMap<String, MethodChannel.MethodCallHandler>()
}

class MethodCall(@JvmField val method: String, @JvmField val arguments: Any?)

open class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {
    interface Result {
        fun success(result: Any?)
        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)
        fun notImplemented()
    }

    interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    fun setMethodCallHandler(handler: MethodCallHandler?) {
        if (handler == null) messenger.handlers.remove(name) else messenger.handlers[name] = handler
    }

    /**
     * Unlike Flutter, which encodes the call and sends it to Dart asynchronously, this stub calls
     * the lambda at once with the raw arguments.
     */
    fun invokeMethod(method: String, arguments: Any?) = messenger.toDart(name, method, arguments)
}
