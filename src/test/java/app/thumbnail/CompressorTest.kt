package app.thumbnail

import android.graphics.BitmapFactory
import app.Host
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment.getApplication

@RunWith(RobolectricTestRunner::class)
class CompressorTest {
    private val host = Host(getApplication()).also { Compressor().onAttachedToEngine(it.binding) }
    private val video = File(getApplication().filesDir, "clip.mp4").apply { writeBytes(ByteArray(8192)) }
    private val out = File(video.parent, "out")
    private val notFound = Host.Error("VIDEO_NOT_FOUND", "Could not read video file")

    private fun call(method: String, vararg args: Pair<String, Any?>) = host.send(Compressor.CHANNEL, method, mapOf("path" to video.path, "outputPath" to out.path, *args))

    @Test
    fun thumbnails() {
        host.registerVideo(video, listOf(0, 500), null)
        assertEquals(out.path, call("getThumbnail", "timeMs" to 500, "maxWidth" to 100, "maxHeight" to 100, "format" to "png")())
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }.also { BitmapFactory.decodeFile(out.path, it) }
        assertEquals(listOf(100, 75, "PNG"), listOf(bounds.outWidth, bounds.outHeight, out.readBytes().decodeToString(1, 4)))
        // without an output path, a JPEG in the cache dir; nothing for a time without a frame
        val paths = call("getThumbnails", "timestamps" to listOf(mapOf("timeMs" to 0), mapOf("timeMs" to 900)))() as List<*>
        assertEquals(listOf(getApplication().cacheDir), paths.map { File(it as String).parentFile })
        assertEquals(Host.Error("THUMBNAIL_ERROR", "Failed to generate thumbnail"), call("getThumbnail", "timeMs" to 900)())
        video.delete()
        assertEquals(notFound, call("getThumbnail")())
        assertEquals(Host.Error("ERROR", "Could not get video info"), call("getThumbnails")())
    }

    @Test
    fun compressKeepsAudioOnlyWhenAsked() {
        host.registerVideo(video, emptyList(), ByteArray(300))
        // the encoder keeps half of the video's bytes; the audio is copied
        assertEquals(4096L + 300, (call("compressVideo", "quality" to "LOW")() as Map<*, *>)["size"])
        assertEquals(mapOf("success" to true, "path" to out.path, "videoPath" to video.path, "size" to 4096L, "originalSize" to 8192L, "duration" to 2000L),
            call("compressVideoAndWait", "quality" to 0, "keepAudio" to false)())
        assertEquals(Host.Error("ERROR", "Failed to compress video: No enum constant app.thumbnail.VideoQuality.ULTRA"), call("compressVideo", "quality" to "ULTRA")())
        video.delete()
        assertEquals(notFound, call("compressVideo", "quality" to "LOW")())
    }

    @Test
    fun progressUntilCancelled() {
        host.registerVideo(video, emptyList(), null, encodeDelayMs = 300)
        val answer = call("compressVideoAndWait", "quality" to 1)
        host.runUntil { host.toDart.size > 1 }
        assertEquals(listOf(Compressor.CHANNEL to "updateProgress"), host.toDart.map { it.first to it.second }.distinct())
        call("cancelCompression")()
        assertEquals(mapOf("success" to false, "error" to "Compression cancelled", "videoPath" to video.path), answer())
        val reported = host.toDart.size
        host.runUntil { true }
        assertEquals(reported, host.toDart.size)
    }
}
