/*
 * Checks both plugins end to end through Host. It covers the One Tap view's steps and Dart
 * callbacks, then every media method on the fake 2 s video, including cancellation, a missing file
 * and bad arguments.
 */
package app

import android.graphics.BitmapFactory
import app.thumbnail.Compressor
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PluginsTest : Host() {
    private val video = File.createTempFile("clip", "").apply { writeBytes(ByteArray(8192)) }
    private val out = File("$video.out")
    /**
     * compressVideo reads "LOW" as text, while compressVideoAndWait falls back to index 0, which
     * is also LOW.
     */
    private val args = mapOf("path" to video.path, "outputPath" to out.path, "quality" to "LOW")

    private fun call(method: String, vararg more: Pair<String, Any?>) = send(Compressor.CHANNEL, method, args + more)()

    @Test
    fun oneTap() {
        val shown = "[Sign in, Sign in with OK, Cancel, Close]"
        // After "Sign in with OK", "hide" or "Close", the sheet shows nothing, and "expand" is not
        // a handled method.
        assertEquals(listOf("show: null $shown", "Sign in with OK: true []", "show: null $shown", "Cancel: true $shown", "expand: not implemented $shown",
            "hide: null []", "show: null $shown", "Close: true []", "show: null []"), oneTap("light", "rounded", "large_56"))
        // substringAfter drops the channel name, keeping the method and its arguments.
        assertEquals(listOf(
            "onAuth {token=OK:st:cc:email, userData=user of Shop, authProvider=OK}",
            "onFail {message=VKIDAuthFail(description=Cancelled by user)}",
            "onDismiss null",
        ), toDart.map { it.substringAfter(" ") })
        for (style in listOf("sepia rounded large_56", "dark oval small_32", "system custom huge")) {
            val (theme, corners, size) = style.split(" ")
            // Each style has one unknown value (sepia, oval or huge), and then no step may show
            // any text.
            assertEquals(emptyList<String>(), oneTap(theme, corners, size).filter { !it.endsWith("[]") })
        }
    }

    @Test
    fun media() {
        registerVideo(video, listOf(0, 500))
        // half of the video and the audio; no frame at 900 ms; thumbnails without a path go to the cache dir
        val answers = media(args + mapOf("timeMs" to 500, "maxWidth" to 100, "maxHeight" to 100, "format" to "png", "timestamps" to listOf(mapOf("timeMs" to 0), mapOf("timeMs" to 900))))
        // 4396 is 8192 / 2 video bytes plus 300 audio bytes, and originalSize is the input's
        // length.
        val result = "{success=true, path=$out, videoPath=$video, size=4396, originalSize=8192}"
        // Lists become parent folder names, so the getThumbnails paths show as cache.
        assertEquals("[$result, $result, null, {success=false, error=Compression cancelled, videoPath=$video}, [cache], $out.getThumbnail]",
            answers.map { if (it is List<*>) it.map { path -> File(path as String).parentFile.name } else it }.toString())
        val bitmap = BitmapFactory.decodeFile("$out.getThumbnail")
        // Bytes 1 to 3 of a PNG file read "PNG", and 100x75 is the 320x240 frame scaled to fit
        // 100.
        assertEquals("100x75 PNG", "${bitmap.width}x${bitmap.height} ${File("$out.getThumbnail").readBytes().decodeToString(1, 4)}")
        val reported = toDart.size
        runUntil { true }
        // Only progress reports went to Dart, and idling again adds none, so nothing keeps
        // reporting after the answers.
        assertEquals(listOf("app.thumbnail updateProgress"), toDart.map { it.substringBeforeLast(" ") }.distinct())
        assertEquals(reported, toDart.size)
        // Without audio, only the 4096 video bytes remain.
        assertEquals(4096L, (call("compressVideoAndWait", "keepAudio" to false) as Map<*, *>)["size"])
        assertEquals("THUMBNAIL_ERROR: Failed to generate thumbnail", call("getThumbnail", "timeMs" to 900))
        // An unknown preset name is answered with ERROR.
        assertEquals("ERROR", call("compressVideo", "quality" to "ULTRA").toString().substringBefore(":"))
        video.delete()
        // With the file gone, each method fails up front; only getThumbnails answers that it could
        // not get video info.
        assertEquals(listOf("VIDEO_NOT_FOUND", "ERROR: Could not get video info", "VIDEO_NOT_FOUND", "VIDEO_NOT_FOUND"),
            listOf("getThumbnail", "getThumbnails", "compressVideo", "compressVideoAndWait").map { call(it).toString().removeSuffix(": Could not read video file") })
    }
}
