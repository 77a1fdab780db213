package app.onetap.channel

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel

/** The method channel of one platform view, named after its view id. */
class ViewChannel(messenger: BinaryMessenger, viewId: Int) : MethodChannel(messenger, "app.onetap/one_tap_$viewId") {
    fun setHandler(handler: MethodCallHandler) = setMethodCallHandler(handler)
}
