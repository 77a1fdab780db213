/*
 * Registers, on attach, the factory that creates the One Tap platform view. Each view it creates
 * gets a ViewChannel named by its id and the creation arguments as a list. Detaching does nothing.
 */
package app.onetap

import android.content.Context
import app.onetap.channel.ViewChannel
import app.onetap.view.OneTapPlatformView
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.StandardMessageCodec
import io.flutter.plugin.platform.PlatformViewFactory

class OneTapPlugin : FlutterPlugin {
    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        binding.platformViewRegistry.registerViewFactory(VIEW_TYPE, object : PlatformViewFactory(StandardMessageCodec.INSTANCE) {
            // args must be a non-null List, or the cast throws when the view is created.
            override fun create(context: Context, viewId: Int, args: Any?) =
                OneTapPlatformView(context, ViewChannel(binding.binaryMessenger, viewId), args as List<Any?>)
        })
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {}

    companion object {
        const val VIEW_TYPE = "app.onetap/one_tap"
    }
}
