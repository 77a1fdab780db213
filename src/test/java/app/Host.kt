package app

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.media.MediaFormat
import android.media.MediaMetadataRetriever
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.platform.PlatformViewRegistry
import java.io.File
import java.time.Duration
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodec.CodecConfig
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.util.DataSource

/** The Flutter host's part, for the tests and the example: the binding, Dart's end of the channels, the device's media. */
class Host(context: Context) {
    val toDart = mutableListOf<Triple<String, String, Any?>>()
    val messenger = BinaryMessenger { channel, method, arguments ->
        println("to Dart on $channel: $method $arguments")
        toDart += Triple(channel, method, arguments)
    }
    val registry = PlatformViewRegistry()
    val binding = FlutterPlugin.FlutterPluginBinding(context, messenger, registry)

    data class Error(val code: String, val message: String?)

    /** Calls [method] as Dart would; calling what this returns awaits the answer. */
    fun send(channel: String, method: String, arguments: Any?): () -> Any? {
        var answer: Any? = this
        messenger.handlers.getValue(channel).onMethodCall(MethodCall(method, arguments), object : MethodChannel.Result {
            override fun success(result: Any?) { answer = result }
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) = success(Error(errorCode, errorMessage))
            override fun notImplemented() = success(Error("notImplemented", null))
        })
        return { runUntil { answer !== this }; answer }
    }

    fun call(channel: String, method: String, arguments: Any? = null) = send(channel, method, arguments)()

    /** The views under the activity's content, in order. */
    fun views(activity: Activity, view: View = activity.findViewById<View>(android.R.id.content)!!): List<View> =
        listOf(view) + ((view as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(activity, g.getChildAt(it)) } } ?: emptyList())

    /** Presses a button as a user would. */
    fun press(activity: Activity, text: String) {
        views(activity).first { it is Button && it.text == text }.performClick()
        runUntil { true }
    }

    /** Runs the main looper, its clock 100 ms ahead a turn, until [done]. */
    fun runUntil(done: () -> Boolean) {
        repeat(6000) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            if (done()) return
            Thread.sleep(5)
        }
        throw AssertionError("timed out")
    }

    /** The device's part: the video's duration, a frame at each time, its tracks; the encoder keeps every other byte. */
    fun registerVideo(video: File, frameTimesMs: List<Long>, audio: ByteArray?, encodeDelayMs: Long = 0) {
        ShadowMediaMetadataRetriever.addMetadata(video.path, MediaMetadataRetriever.METADATA_KEY_DURATION, "2000")
        frameTimesMs.forEach { ShadowMediaMetadataRetriever.addFrame(video.path, it * 1000, Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888)) }
        val source = DataSource.toDataSource(video.path)
        ShadowMediaExtractor.addTrack(source, MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 320, 240), video.readBytes())
        audio?.let { ShadowMediaExtractor.addTrack(source, MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 44100, 2), it) }
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_VIDEO_AVC, CodecConfig(1024, 1024) { input, output -> output.put(input) })
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, CodecConfig(1024, 512) { input, output ->
            Thread.sleep(encodeDelayMs)
            while (input.hasRemaining()) output.put(input.get()).also { if (input.hasRemaining()) input.get() }
        })
    }
}
