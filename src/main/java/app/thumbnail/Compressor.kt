/*
 * The Flutter plugin behind the "app.thumbnail" channel. It reads each call's argument map, then
 * runs the job in a coroutine on the main thread, handing it to task classes or the
 * CompressionEngine. It owns the context, channel and scope those classes reach through it, so
 * onAttachedToEngine must run before any call.
 */
package app.thumbnail

import android.content.Context
import android.media.MediaMetadataRetriever
import android.media.MediaMetadataRetriever.METADATA_KEY_DURATION
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

typealias CompressionCallback = MethodChannel.Result

class Compressor : FlutterPlugin, MethodChannel.MethodCallHandler {
    lateinit var context: Context
    lateinit var channel: MethodChannel
    /**
     * Every call's work starts on this main-thread scope; only the file read for
     * compressVideoAndWait moves to IO.
     */
    val scope = CoroutineScope(Dispatchers.Main)
    val compressionEngine = CompressionEngine(this)

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        context = binding.applicationContext
        channel = MethodChannel(binding.binaryMessenger, CHANNEL)
        channel.setMethodCallHandler(this)
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) = channel.setMethodCallHandler(null)

    @Suppress("UNCHECKED_CAST")
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        // Missing or mistyped values take defaults: path and outputPath become empty strings,
        // keepAudio true and options empty. A non-map argument counts as empty.
        val args = call.arguments as? Map<String, Any?> ?: emptyMap()
        val path = args["path"] as? String ?: ""
        val outputPath = args["outputPath"] as? String ?: ""
        val keepAudio = args["keepAudio"] as? Boolean ?: true
        val options = args["options"] as? Map<String, Any?> ?: emptyMap()
        scope.launch {
            // compressVideo gets quality as text, so a missing quality is the string "null".
            when (call.method) {
                "getThumbnail" -> ThumbnailTask(result, this@Compressor, args, path).run()
                "getThumbnails" -> VideoThumbnailsTask(result, this@Compressor, path, args["timestamps"] as? List<Map<String, Any?>> ?: emptyList()).run()
                "compressVideo" -> VideoCompressTask(result, args["quality"].toString(), outputPath, keepAudio, this@Compressor, options, path).run()
                // Here the quality is the preset's index.
                "compressVideoAndWait" -> withContext(Dispatchers.IO) { readVideoInfo(path) }?.let { video ->
                    val quality = args["quality"] as? Int ?: 0
                    // A non-Int quality such as "MEDIUM" falls back to 0, LOW, while 2 gives HIGH.
                    val compressOptions = CompressOptions(VideoQuality.entries[quality], outputPath, keepAudio, buildOptions(options))
                    result.success(awaitCompressResult(this@Compressor, video, compressOptions, path, quality, args["extraArgs"] as? List<*> ?: emptyList<Any>()))
                } ?: result.error("VIDEO_NOT_FOUND", "Could not read video file", null)
                "cancelCompression" -> {
                    // This only raises the flag and answers null at once; the job stops when the
                    // worker next checks the flag.
                    compressionEngine.cancelled.set(true)
                    result.success(null)
                }
                else -> result.notImplemented()
            }
        }
    }

    // Null when the file is missing or unreadable.
    fun readVideoInfo(path: String) = File(path).takeIf { it.isFile }?.let { file ->
        runCatching { MediaMetadataRetriever().use { it.setDataSource(path); it.extractMetadata(METADATA_KEY_DURATION)!!.toLong() } }
            .getOrNull()?.let { VideoInfo(path, it, file.length()) }
    }

    /**
     * Numbers may be any Number and are truncated, so a quality of 90.7 gives 90. format must
     * equal an ImageFormat value exactly, so "PNG" in capitals gives JPEG.
     */
    fun thumbnailOptions(request: Map<String, Any?>) = ThumbnailOptions(
        timeMs = (request["timeMs"] as? Number)?.toInt() ?: 0,
        maxWidth = (request["maxWidth"] as? Number)?.toInt(),
        maxHeight = (request["maxHeight"] as? Number)?.toInt(),
        format = ImageFormat.values().firstOrNull {
            // A missing or unknown format falls back to JPEG.
            it.value == (request["format"] as? String)
        } ?: ImageFormat.JPEG,
        quality = (request["quality"] as? Number)?.toInt() ?: 80,
        outputPath = request["outputPath"] as? String
    )

    /**
     * A missing or non-numeric bitRate gives null, and transcode then uses the preset's rate.
     */
    fun buildOptions(options: Map<String, Any?>) = EncoderSettings(this, (options["bitRate"] as? Number)?.toInt())

    companion object {
        const val CHANNEL = "app.thumbnail"
    }
}
