/*
 * Reads the video on the IO dispatcher, builds thumbnail options from the caller's map, generates
 * one thumbnail on the IO dispatcher, and reports either its path or a coded error to the
 * callback.
 */
package app.thumbnail

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ThumbnailTask(
    private val callback: CompressionCallback,
    private val compressor: Compressor,
    private val options: Map<String, Any?>,
    private val path: String
) {
    suspend fun run() {
        try {
            val video = withContext(Dispatchers.IO) {
                ReadVideoTask(compressor, path).run()
            } ?: run {
                callback.error("VIDEO_NOT_FOUND", "Could not read video file", null)
                // This return leaves run itself, so nothing else runs once the video is missing.
                return
            }

            val thumbnailOptions = compressor.thumbnailOptions(options)

            val result = withContext(Dispatchers.IO) {
                GenerateThumbnailTask(compressor, video, thumbnailOptions).run()
            }

            if (result != null) {
                callback.success(result.path)
            } else {
                callback.error("THUMBNAIL_ERROR", "Failed to generate thumbnail", null)
            }

        } catch (e: OutOfMemoryError) {
            // OutOfMemoryError is not an Exception, so the clause below would not catch it.
            callback.error("OUT_OF_MEMORY", "Out of memory during thumbnail generation. Try smaller dimensions.", null)
        } catch (e: Exception) {
            callback.error("ERROR", "Failed to generate thumbnail: ${e.message}", null)
        }
    }
}
