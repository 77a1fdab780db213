package app.thumbnail

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Compresses a single video file by reading its metadata and delegating to [CompressionEngine].
 *
 * Reads a [VideoInfo] on the IO dispatcher, builds a [CompressOptions] instance
 * from the provided parameters, and starts the compression pipeline.  Failures are reported
 * back through the [CompressionCallback]:
 * - VIDEO_NOT_FOUND when the video metadata cannot be read.
 * - OUT_OF_MEMORY on out-of-memory conditions.
 * - ERROR on any other exception.
 *
 * @param callback notified with the final result or error.
 * @param quality quality preset identifier mapped to a [VideoQuality].
 * @param outputPath destination file path for the compressed output.
 * @param keepAudio `true` to preserve the original audio track.
 * @param compressor owning compressor providing the engine.
 * @param options additional compression options.
 * @param filePath path of the source video file to compress.
 */
class VideoCompressTask(
    private val callback: CompressionCallback,
    private val quality: String,
    private val outputPath: String,
    private val keepAudio: Boolean,
    private val compressor: Compressor,
    private val options: Map<String, Any?>,
    private val filePath: String
) {
    suspend fun run() {
        try {
            // Reads the file metadata off the caller's dispatcher.
            val video = withContext(Dispatchers.IO) {
                compressor.readVideoInfo(filePath)
            }
            if (video == null) {
                // Returns before the engine is started, so no adapter callback follows.
                callback.error("VIDEO_NOT_FOUND", "Could not read video file", null)
                return
            }

            // valueOf throws IllegalArgumentException for an unknown quality name, which the
            // generic catch reports as ERROR.
            val compOpts =
                CompressOptions(
                    quality = VideoQuality.valueOf(quality),
                    outputPath = outputPath,
                    keepAudio = keepAudio,
                    options = compressor.buildOptions(
                        options
                    )
                )

            // The final result goes through CompressDoneAdapter; only exceptions thrown by this
            // call itself reach the catches below.
            compressor.compressionEngine
                .compress(
                    video,
                    compOpts,
                    CompressDoneAdapter(
                        compressor,
                        filePath,
                        callback
                    )
                )

        } catch (e: OutOfMemoryError) {
            // OutOfMemoryError is an Error, not an Exception, so the generic catch would not see
            // it.
            callback.error("OUT_OF_MEMORY", "Out of memory during video compression. Please try with lower quality settings or free up device memory.", null)
        } catch (e: Exception) {
            // If the exception has no message, this text ends in "null".
            callback.error("ERROR", "Failed to compress video: ${e.message}", null)
        }
    }
}
