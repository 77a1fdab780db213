/*
 * Reads the video on the IO dispatcher, runs every timestamp request against it as a batch, and
 * passes the list of produced paths to the callback, mapping failures to error codes.
 */
package app.thumbnail

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class VideoThumbnailsTask(
    private val callback: CompressionCallback,
    private val compressor: Compressor,
    private val path: String,
    private val timestamps: List<Map<String, Any?>>
) {
    suspend fun run() {
        try {
            val video = withContext(Dispatchers.IO) {
                ReadVideoTask(compressor, path).run()
            }  ?: run {
                callback.error("ERROR", "Could not get video info", null)
                return
            }

            val thumbnails = withContext(Dispatchers.IO) {
                BatchThumbnailTask(timestamps, compressor, video).run()
            }

            // This is a success even when no request produced a path, in which case the list is
            // empty.
            callback.success(thumbnails)
        } catch (e: OutOfMemoryError) {
            callback.error("OUT_OF_MEMORY", "Out of memory during thumbnail generation. Try smaller dimensions or fewer thumbnails.", null)
        } catch (e: Exception) {
            callback.error("ERROR", "Failed to get video thumbnails: ${e.message}", null)
        }
    }
}
