/*
 * Serves a view's channel: "show" and "hide" toggle the view's sheet state, and any other method
 * is answered as not implemented.
 */
package app.onetap.view

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

internal class OneTapPlatformViewMessageHandler(private val view: OneTapPlatformView) : MethodChannel.MethodCallHandler {
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "show" -> view.sheetState?.show()
            "hide" -> view.sheetState?.hide()
            else -> return result.notImplemented()
        }
        // Success is sent even when sheetState is null and nothing changed.
        result.success(null)
    }
}
