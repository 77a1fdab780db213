package app.thumbnail

import android.content.Context
import android.media.MediaMetadataRetriever
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

typealias CompressionCallback = MethodChannel.Result

/** The plugin: each call runs its task in a coroutine on the main thread. */
class Compressor : FlutterPlugin, MethodChannel.MethodCallHandler {
    lateinit var context: Context
    lateinit var channel: MethodChannel
    val scope = CoroutineScope(Dispatchers.Main)
    val compressionEngine by lazy { CompressionEngine(this) }

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        context = binding.applicationContext
        channel = MethodChannel(binding.binaryMessenger, CHANNEL)
        channel.setMethodCallHandler(this)
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) = channel.setMethodCallHandler(null)

    @Suppress("UNCHECKED_CAST")
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        val path = call.argument<String>("path").orEmpty()
        val outputPath = call.argument<String>("outputPath").orEmpty()
        val keepAudio = call.argument<Boolean>("keepAudio") ?: true
        val options = call.argument<Map<String, Any?>>("options").orEmpty()
        scope.launch {
            when (call.method) {
                "getThumbnail" -> ThumbnailTask(result, this@Compressor, call.arguments as Map<String, Any?>, path).run()
                "getThumbnails" -> VideoThumbnailsTask(result, this@Compressor, path, call.argument("timestamps") ?: emptyList()).run()
                "compressVideo" -> VideoCompressTask(result, call.argument<String>("quality").orEmpty(), outputPath, keepAudio, this@Compressor, options, path).run()
                "compressVideoAndWait" -> {
                    val video = withContext(Dispatchers.IO) { readVideoInfo(path) }
                        ?: return@launch result.error("VIDEO_NOT_FOUND", "Could not read video file", null)
                    // Here the quality is the preset's index.
                    val quality = call.argument<Int>("quality") ?: 0
                    val compressOptions = CompressOptions(VideoQuality.entries[quality], outputPath, keepAudio, buildOptions(options))
                    result.success(CompressResultWaiter(this@Compressor, video, compressOptions, path, quality, call.argument("extraArgs") ?: emptyList<Any?>()))
                }
                "cancelCompression" -> {
                    compressionEngine.cancelled.set(true)
                    result.success(null)
                }
                else -> result.notImplemented()
            }
        }
    }

    /** Null when the file is missing or its duration can't be read. */
    fun readVideoInfo(path: String): VideoInfo? {
        val file = File(path)
        if (!file.isFile) return null
        val retriever = MediaMetadataRetriever()
        return try {
            retriever.setDataSource(path)
            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull()?.let { VideoInfo(path, it, file.length()) }
        } catch (e: Exception) {
            null
        } finally {
            retriever.release()
        }
    }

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

    fun buildOptions(options: Map<String, Any?>) =
        EncoderSettings(this, (options["bitRate"] as? Number)?.toInt(), (options["frameRate"] as? Number)?.toInt())

    companion object {
        const val CHANNEL = "app.thumbnail"
    }
}
