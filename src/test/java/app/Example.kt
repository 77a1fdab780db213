package app

import android.graphics.Bitmap
import android.media.*
import android.os.Looper
import android.view.*
import android.widget.TextView
import androidx.activity.ComponentActivity
import app.onetap.OneTapPlugin
import app.thumbnail.Compressor
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.*
import io.flutter.plugin.platform.PlatformViewRegistry
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.shadows.*
import org.robolectric.shadows.util.DataSource

/** The start: plays the Flutter host for both plugins and drives every job. Its inputs are -D properties, named below. */
@RunWith(RobolectricTestRunner::class)
class Example : Host() {
    private fun prop(name: String, default: String): String = System.getProperty(name, default)

    @Test
    fun run() {
        open(prop("serviceName", "Example"), prop("theme", "system"), prop("corners", "custom"), prop("size", "medium_44"))
        for (step in listOf("show", "Sign in", "show", "Cancel", "hide", "show", "Close")) {
            if (step == "show" || step == "hide") send(VIEW, step)()
            println("$step: the sheet shows ${texts(step)}")
        }
        val video = File(prop("video", File.createTempFile("video", "").apply { writeBytes(ByteArray(8192)) }.path))
        val times = prop("times", "0,500").split(",").map { it.toLong() }
        registerVideo(video, times, ByteArray(300), 100)
        val size = prop("maxSize", "160").toInt()
        val args = mapOf("path" to video.path, "maxWidth" to size, "maxHeight" to size, "format" to prop("format", "jpeg"), "timeMs" to times[0],
            "timestamps" to times.map { mapOf("timeMs" to it) }, "quality" to prop("quality", "MEDIUM"))
        val output = args + ("outputPath" to prop("outputPath", "$video.out"))
        for ((method, arguments) in listOf("getThumbnail" to args, "getThumbnails" to args, "compressVideo" to output, "compressVideoAndWait" to output + ("quality" to 0))) {
            println("$method: " + send(Compressor.CHANNEL, method, arguments)())
        }
        val waited = send(Compressor.CHANNEL, "compressVideoAndWait", output + ("quality" to 2))
        runUntil { "updateProgress" in toDart.last() }
        send(Compressor.CHANNEL, "cancelCompression")()
        println("compressVideoAndWait, cancelled: " + waited())
    }
}

/** The Flutter host's part, for the example and the tests: both plugins attached, Dart's end of the channels, the device's media. */
open class Host {
    private val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
    val toDart = mutableListOf<String>()
    private val binding = FlutterPlugin.FlutterPluginBinding(activity, BinaryMessenger { channel, method, arguments ->
        toDart += "$channel $method $arguments".also(::println)
    }, PlatformViewRegistry()).also {
        OneTapPlugin().onAttachedToEngine(it)
        Compressor().onAttachedToEngine(it)
    }

    /** Calls [method] as Dart would; what this returns awaits the answer, an error as "code: message". */
    fun send(channel: String, method: String, arguments: Any? = null): () -> Any? {
        var answer: Any? = this
        binding.binaryMessenger.handlers.getValue(channel).onMethodCall(MethodCall(method, arguments), object : MethodChannel.Result {
            override fun success(result: Any?) { answer = result }
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) = success("$errorCode: $errorMessage")
            override fun notImplemented() = success("not implemented")
        })
        return { runUntil { answer !== this }; answer }
    }

    /** Creates One Tap view 1 as the Flutter host does and shows it in the activity. */
    fun open(serviceName: String, theme: String, corners: String, size: String) = activity.setContentView(
        binding.platformViewRegistry.factories.getValue(OneTapPlugin.VIEW_TYPE).create(activity, 1,
            listOf(serviceName, "enterService", true, listOf("ok", "max"), theme, corners, 12.0, size, "st", "cc", listOf("email"), true)).getView())

    /** The texts under the activity's content, after pressing the one that reads [press], as a user would. */
    fun texts(press: String? = null): List<String> {
        fun views(view: View): List<View> = listOf(view) + ((view as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())
        val content = activity.findViewById<View>(android.R.id.content)!!
        views(content).firstOrNull { it is TextView && it.text == press }?.performClick()
        runUntil { true }
        return views(content).mapNotNull { (it as? TextView)?.text?.toString() }
    }

    /** Runs the main looper, its clock 100 ms ahead a turn, until [done]. */
    fun runUntil(done: () -> Boolean) {
        repeat(6000) {
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            if (done()) return
            Thread.sleep(5)
        }
        throw AssertionError("timed out")
    }

    /** The device's part: 2 s of video, a frame at each time, its tracks; the encoder keeps every other byte. */
    fun registerVideo(video: File, frameTimesMs: List<Long>, audio: ByteArray?, encodeDelayMs: Long = 0) {
        ShadowMediaMetadataRetriever.addMetadata(video.path, MediaMetadataRetriever.METADATA_KEY_DURATION, "2000")
        frameTimesMs.forEach { ShadowMediaMetadataRetriever.addFrame(video.path, it * 1000, Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888)) }
        val avc = MediaFormat.MIMETYPE_VIDEO_AVC
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(video.path), MediaFormat.createVideoFormat(avc, 320, 240), video.readBytes())
        audio?.let { ShadowMediaExtractor.addTrack(DataSource.toDataSource(video.path), MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 2), it) }
        ShadowMediaCodec.addEncoder(avc, ShadowMediaCodec.CodecConfig(512, 256) { input, output ->
            Thread.sleep(encodeDelayMs)
            while (input.hasRemaining()) output.put(input.get()).also { if (input.hasRemaining()) input.get() }
        })
    }

    companion object {
        const val VIEW = "app.onetap/one_tap_1"
    }
}
