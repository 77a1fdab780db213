/*
 * Describes a thumbnail request: each image format's file extension and Bitmap encoder, the size
 * and quality limits, and a task that runs it on the CompressionEngine.
 */
package app.thumbnail

import android.graphics.Bitmap

enum class ImageFormat(val value: String, val compressFormat: Bitmap.CompressFormat) {
    JPEG("jpeg", Bitmap.CompressFormat.JPEG),
    PNG("png", Bitmap.CompressFormat.PNG),
    WEBP("webp", Bitmap.CompressFormat.WEBP_LOSSY),
}

/**
 * maxWidth and maxHeight are upper bounds; a null one leaves that side unlimited.
 */
class ThumbnailOptions(val timeMs: Int, val maxWidth: Int?, val maxHeight: Int?, val format: ImageFormat, val quality: Int, val outputPath: String?)

class GenerateThumbnailTask(private val compressor: Compressor, private val video: VideoInfo, private val options: ThumbnailOptions) {
    fun run() = compressor.compressionEngine.compress(video, options)
}
