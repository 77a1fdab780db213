/*
 * Plain carriers for one compression job: a quality preset, optional encoder settings, and the
 * result map sent back to Dart.
 */
package app.thumbnail

/**
 * Bit rates are in bits per second and apply only when EncoderSettings.bitRate is null.
 */
enum class VideoQuality(val bitRate: Int) { LOW(1_000_000), MEDIUM(2_500_000), HIGH(5_000_000) }

class CompressOptions(val quality: VideoQuality, val outputPath: String, val keepAudio: Boolean, val options: EncoderSettings)

class EncoderSettings(private val compressor: Compressor, val bitRate: Int?) {
    /**
     * Sends progress to Dart as a Double on the plugin's channel.
     */
    fun updateProgress(progress: Float) = compressor.channel.invokeMethod("updateProgress", progress.toDouble())
}

class CompressResult(val path: String, val videoPath: String, val size: Long, val originalSize: Long) {
    fun toMap(): Map<String?, Any?> = mapOf("success" to true, "path" to path, "videoPath" to videoPath, "size" to size, "originalSize" to originalSize)
}
