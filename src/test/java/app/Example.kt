/*
 * Runs both plugins under Robolectric. Host builds an activity and a plugin binding whose
 * messenger logs every message to Dart, and it calls channel handlers directly with a result that
 * records the answer. Waiting pumps the main looper so work on other threads can finish. Example
 * feeds inputs from system properties and prints each answer.
 */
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

/** The start: drives every job as the Flutter host would; -D properties set the inputs. */
@RunWith(RobolectricTestRunner::class)
class Example : Host() {
    private fun prop(name: String, default: String): String = System.getProperty(name, default)

    @Test
    fun run() {
        oneTap(prop("theme", "system"), prop("corners", "custom"), prop("size", "medium_44")).forEach(::println)
        // Without a video property, an 8 KiB temp file is used, and its bytes become the fake
        // video track's samples.
        val video = File(prop("video", File.createTempFile("video", "").apply { writeBytes(ByteArray(8192)) }.path))
        // "0,500" gives [0, 500], and a non-number throws NumberFormatException.
        val times = prop("times", "0,500").split(",").map { it.toLong() }
        registerVideo(video, times)
        val size = prop("maxSize", "160").toInt()
        // times[0] is the single thumbnail's time. compressVideo reads "quality" as text, while
        // compressVideoAndWait wants an Int and so falls back to LOW.
        media(mapOf("path" to video.path, "maxWidth" to size, "maxHeight" to size, "format" to prop("format", "jpeg"), "timeMs" to times[0],
            "timestamps" to times.map { mapOf("timeMs" to it) }, "quality" to prop("quality", "MEDIUM"), "outputPath" to prop("outputPath", "$video.out")))
    }
}

/** The Flutter host, Dart and the device. */
open class Host {
    private val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
    /**
     * Every call a plugin sends to Dart, in order, as "channel method arguments".
     */
    val toDart = mutableListOf<String>()
    private val binding = FlutterPlugin.FlutterPluginBinding(activity.application, BinaryMessenger { channel, method, arguments ->
        toDart += "$channel $method $arguments".also(::println)
    }, PlatformViewRegistry()).also {
        // Both plugins share this binding, so their channel handlers land in one messenger map.
        OneTapPlugin().onAttachedToEngine(it)
        Compressor().onAttachedToEngine(it)
    }

    /** Calls [method] as Dart would; what it returns awaits the answer. */
    fun send(channel: String, method: String, arguments: Any? = null): () -> Any? {
        // The Host itself marks "no answer yet", because null is a valid answer.
        var answer: Any? = this
        // getValue throws when nothing handles the channel, such as before a view exists.
        binding.binaryMessenger.handlers.getValue(channel).onMethodCall(MethodCall(method, arguments), object : MethodChannel.Result {
            override fun success(result: Any?) { answer = result }
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) = success("$errorCode: $errorMessage")
            override fun notImplemented() = success("not implemented")
        })
        // Because the call runs before any waiting, a caller can start a job, make other calls,
        // and collect the answer later.
        return { runUntil { answer !== this }; println("$method: $answer"); answer }
    }

    /** Opens One Tap view 1 and uses it: each step, its answer, the texts shown. */
    fun oneTap(theme: String, corners: String, size: String): List<String> {
        val args = listOf("Shop", "enterService", true, listOf("ok", "max"), theme, corners, 12.0, size, "st", "cc", listOf("email"), true)
        // Creates view 1, so its channel is "app.onetap/one_tap_1".
        activity.setContentView(binding.platformViewRegistry.factories.getValue(OneTapPlugin.VIEW_TYPE).create(activity, 1, args).getView())
        fun views(view: View): List<View> = listOf(view) + ((view as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())
        val content = activity.findViewById<View>(android.R.id.content)!!
        // Lowercase steps are channel calls. Other steps click the TextView with exactly that
        // text, giving true when it has a listener and null when no such text is shown.
        return listOf("show", "Sign in with OK", "show", "Cancel", "expand", "hide", "show", "Close", "show").map { step ->
            val answer = if (step[0].isLowerCase()) send("app.onetap/one_tap_1", step)() else views(content).firstOrNull { it is TextView && it.text == step }?.performClick()
            // One 100 ms idle of the main looper lets the sheet recompose before its texts are
            // read.
            runUntil { true }
            "$step: $answer " + views(content).mapNotNull { (it as? TextView)?.text }
        }
    }

    /** Each method's answer, cancelling a compression once it reports progress. */
    fun media(args: Map<String, Any?>): List<Any?> {
        val answers = listOf("compressVideo", "compressVideoAndWait").map { send(Compressor.CHANNEL, it, args)() }
        val reported = toDart.size
        // Quality 2 selects HIGH. The thunk is kept unawaited so the job can be cancelled mid-run.
        val waited = send(Compressor.CHANNEL, "compressVideoAndWait", args + ("quality" to 2))
        runUntil { toDart.size > reported }
        // Order: both answers, cancel's null, the cancelled job's answer, then getThumbnails and
        // getThumbnail, with outputPath suffixed by the method name.
        return answers + send(Compressor.CHANNEL, "cancelCompression")() + waited() + listOf("getThumbnails", "getThumbnail").map { send(Compressor.CHANNEL, it, args + ("outputPath" to "${args["outputPath"]}.$it"))() }
    }

    fun runUntil(done: () -> Boolean) {
        // Each round advances the main looper's clock 100 ms and sleeps 5 ms so worker threads
        // move. After 6000 rounds (600 s of looper time) it fails.
        repeat(6000) {
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            if (done()) return
            Thread.sleep(5)
        }
        throw AssertionError("timed out")
    }

    /** 2 s of video and audio; the slow encoder keeps every other byte. */
    fun registerVideo(video: File, frameTimesMs: List<Long>) {
        ShadowMediaMetadataRetriever.addMetadata(video.path, MediaMetadataRetriever.METADATA_KEY_DURATION, "2000")
        // Frames exist only at these times, keyed in microseconds; any other time gives no frame,
        // so a thumbnail there fails.
        frameTimesMs.forEach { ShadowMediaMetadataRetriever.addFrame(video.path, it * 1000, Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888)) }
        val source = DataSource.toDataSource(video.path)
        // The video track's samples are the file's bytes, and the audio adds 300 bytes.
        ShadowMediaExtractor.addTrack(source, MediaFormat.createVideoFormat("video/avc", 320, 240), video.readBytes())
        ShadowMediaExtractor.addTrack(source, MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 2), ByteArray(300))
        ShadowMediaCodec.addEncoder("video/avc", ShadowMediaCodec.CodecConfig(512, 256) { input, output ->
            Thread.sleep(100)
            while (input.hasRemaining()) output.put(input.get()).also { if (input.hasRemaining()) input.get() }
        })
    }
}
