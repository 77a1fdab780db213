/*
 * Compresses the shared video once per request map and collects each result's output path in
 * request order.
 */
package app.thumbnail

class BatchThumbnailTask(
    private val requests: List<Map<String, Any?>>,
    private val compressor: Compressor,
    private val video: VideoInfo
) {
    fun run(): List<Any?> {
        val thumbnails = requests.mapNotNull { request ->
            val options = compressor.thumbnailOptions(request)

           val result = compressor.compressionEngine.compress(video, options)

            // A null result or path is skipped, so the list can be shorter than requests.
            result?.path
        }
        return thumbnails
    }
}
