/*
 * Gives each platform view its own method channel named by its id, so view 1 uses
 * "app.onetap/one_tap_1".
 */
package app.onetap.channel

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel

class ViewChannel(messenger: BinaryMessenger, viewId: Int) : MethodChannel(messenger, "app.onetap/one_tap_$viewId") {
    fun setHandler(handler: MethodCallHandler) = setMethodCallHandler(handler)
}
