package app

import androidx.activity.ComponentActivity
import app.onetap.OneTapPlugin
import app.thumbnail.Compressor
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * The start: plays the Flutter host for both plugins and drives every job, printing what comes back.
 * Run with `mvn test -Dtest=Example`; each input can be set with a -D property named below.
 */
@RunWith(RobolectricTestRunner::class)
class Example {
    private fun prop(name: String, default: String): String = System.getProperty(name, default)

    @Test
    fun run() {
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        val host = Host(activity.application)
        OneTapPlugin().onAttachedToEngine(host.binding)
        Compressor().onAttachedToEngine(host.binding)

        val args = listOf(
            prop("serviceName", "Example"), prop("scenario", "enterService"), true, prop("providers", "ok,mail").split(","),
            prop("theme", "system"), prop("corners", "custom"), prop("radius", "12").toDouble(), prop("size", "medium_44"),
            prop("state", "state-1"), prop("codeChallenge", "challenge-1"), prop("scopes", "email,phone").split(","), true,
        )
        activity.setContentView(host.registry.factories.getValue(OneTapPlugin.VIEW_TYPE).create(activity, 1, args).getView())
        for (step in listOf("show", "Sign in with OK", "show", "Cancel", "hide", "show", "Close")) {
            if (step == "show" || step == "hide") println("$step -> ${host.call("app.onetap/one_tap_1", step)}")
            else host.press(activity, step).also { println("pressed $step") }
        }

        val video = File(prop("video", File.createTempFile("video", ".mp4").apply { writeBytes(ByteArray(8192) { it.toByte() }) }.path))
        val times = prop("times", "0,500,1000").split(",").map { it.toLong() }
        host.registerVideo(video, times, ByteArray(300), prop("encodeDelayMs", "100").toLong())
        fun call(method: String, vararg arguments: Pair<String, Any?>) =
            println("$method -> " + host.call(Compressor.CHANNEL, method, mapOf("path" to video.path, *arguments)))
        call(
            "getThumbnail", "timeMs" to times[0], "maxWidth" to prop("maxWidth", "160").toInt(), "maxHeight" to prop("maxHeight", "160").toInt(),
            "format" to prop("format", "jpeg"), "quality" to prop("quality", "80").toInt(), "outputPath" to System.getProperty("thumbnailPath"),
        )
        call("getThumbnails", "timestamps" to times.map { mapOf("timeMs" to it, "format" to prop("format", "jpeg")) })
        val output = prop("outputPath", File(video.parent, "compressed.mp4").path)
        call("compressVideo", "quality" to prop("videoQuality", "MEDIUM"), "outputPath" to output, "keepAudio" to prop("keepAudio", "true").toBoolean())
        call("compressVideoAndWait", "quality" to 0, "outputPath" to output, "keepAudio" to false)
        val waited = host.send(Compressor.CHANNEL, "compressVideoAndWait", mapOf("path" to video.path, "quality" to 2, "outputPath" to output))
        host.runUntil { host.toDart.last().second == "updateProgress" }
        call("cancelCompression")
        println("compressVideoAndWait (cancelled) -> ${waited()}")
    }
}
