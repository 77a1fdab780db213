// Stand-in for Flutter's Android embedding (io.flutter.plugin.common), which no registry serves
// here: no codec and no engine. Calls to Dart go to the messenger's toDart; the host (the example,
// a test) calls a channel's handler from its messenger's handlers.
package io.flutter.plugin.common

interface MessageCodec<T>

class StandardMessageCodec : MessageCodec<Any?> {
    companion object {
        @JvmField val INSTANCE = StandardMessageCodec()
    }
}

class BinaryMessenger(private val toDart: (channel: String, method: String, arguments: Any?) -> Unit) {
    val handlers = HashMap<String, MethodChannel.MethodCallHandler>()
    fun send(channel: String, method: String, arguments: Any?) = toDart(channel, method, arguments)
}

class MethodCall(@JvmField val method: String, @JvmField val arguments: Any?) {
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = (arguments as Map<String, Any?>?)?.get(key) as T?
}

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {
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

    fun invokeMethod(method: String, arguments: Any?) = messenger.send(name, method, arguments)
}
