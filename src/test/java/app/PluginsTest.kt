package app

import android.graphics.BitmapFactory
import app.thumbnail.Compressor
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment.getApplication

@RunWith(RobolectricTestRunner::class)
class PluginsTest : Host() {
    private val video = File(getApplication().filesDir, "clip").apply { writeBytes(ByteArray(8192)) }
    private val out = File("$video.out")

    private fun call(method: String, vararg args: Pair<String, Any?>) = send(Compressor.CHANNEL, method, mapOf("path" to video.path, "outputPath" to out.path, *args))()

    @Test
    fun oneTapShowsHidesAndReportsTheOutcome() {
        val sheet = "[VK ID: Shop, EnterService, Sign in, Sign in with OK, Cancel, Close]"
        open("Shop", "light", "rounded", "large_56")
        send(VIEW, "show")()
        assertEquals(sheet, texts().toString())
        // closed on complete
        assertEquals(emptyList<String>(), texts("Sign in with OK"))
        send(VIEW, "show")()
        assertEquals(sheet, texts("Cancel").toString())
        assertEquals(listOf("not implemented", null), listOf(send(VIEW, "expand")(), send(VIEW, "hide")()))
        assertEquals(emptyList<String>(), texts())
        send(VIEW, "show")()
        texts("Close")
        send(VIEW, "show")()
        assertEquals(emptyList<String>(), texts())
        assertEquals(listOf(
            "onAuth {token=OK:st:cc:email, userData={serviceName=Shop, scopes=[email]}, authProvider=OK}",
            "onFail {message=VKIDAuthFail(description=Cancelled by user)}",
            "onDismiss null",
        ), toDart.map { it.substringAfter(" ") })
    }

    @Test
    fun oneTapStaysEmptyForAnUnrecognisedStyle() {
        for ((theme, corners, size) in listOf(Triple("sepia", "rounded", "large_56"), Triple("dark", "oval", "small_32"), Triple("system", "custom", "huge"))) {
            open("Shop", theme, corners, size)
            send(VIEW, "show")()
            assertEquals(emptyList<String>(), texts())
        }
    }

    @Test
    fun thumbnails() {
        registerVideo(video, listOf(0, 500), null)
        assertEquals(out.path, call("getThumbnail", "timeMs" to 500, "maxWidth" to 100, "maxHeight" to 100, "format" to "png"))
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }.also { BitmapFactory.decodeFile(out.path, it) }
        assertEquals("100 75 PNG", "${bounds.outWidth} ${bounds.outHeight} ${out.readBytes().decodeToString(1, 4)}")
        // none for a time without a frame; without an output path, in the cache dir
        val paths = call("getThumbnails", "timestamps" to listOf(mapOf("timeMs" to 0), mapOf("timeMs" to 900))) as List<*>
        assertEquals(listOf(getApplication().cacheDir), paths.map { File(it as String).parentFile })
        assertEquals("THUMBNAIL_ERROR: Failed to generate thumbnail", call("getThumbnail", "timeMs" to 900))
        video.delete()
        assertEquals(listOf("VIDEO_NOT_FOUND: Could not read video file", "ERROR: Could not get video info"), listOf(call("getThumbnail"), call("getThumbnails")))
    }

    @Test
    fun compresses() {
        registerVideo(video, emptyList(), ByteArray(300))
        // the encoder keeps half of the video; the audio is copied only when kept
        assertEquals(4096L + 300, (call("compressVideo", "quality" to "LOW") as Map<*, *>)["size"])
        assertEquals("{success=true, path=$out, videoPath=$video, size=4096, originalSize=8192, duration=2000}", call("compressVideoAndWait", "keepAudio" to false).toString())
        assertEquals("ERROR: Failed to compress video: No enum constant app.thumbnail.VideoQuality.ULTRA", call("compressVideo", "quality" to "ULTRA"))
        video.delete()
        assertEquals("VIDEO_NOT_FOUND: Could not read video file", call("compressVideo", "quality" to "LOW"))
    }

    @Test
    fun reportsProgressUntilCancelled() {
        registerVideo(video, emptyList(), null, encodeDelayMs = 300)
        val answer = send(Compressor.CHANNEL, "compressVideoAndWait", mapOf("path" to video.path, "outputPath" to out.path, "quality" to 1))
        runUntil { toDart.size > 1 }
        assertEquals(listOf("app.thumbnail updateProgress"), toDart.map { it.substringBeforeLast(" ") }.distinct())
        call("cancelCompression")
        val reported = toDart.size
        assertEquals("{success=false, error=Compression cancelled, videoPath=$video}", answer().toString())
        assertEquals(reported, toDart.size)
    }
}
