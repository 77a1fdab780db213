package app.thumbnail

class BatchThumbnailTask(
    private val requests: List<Map<String, Any?>>,
    private val engine: Compressor,
    private val videoFile: VideoInfo
) {
    fun run(): List<Any?> {
        // Null compress results are dropped, so the list can be shorter than requests and
        // positions need not match.
        val thumbnails = requests.mapNotNull { request ->
            val options = engine.thumbnailOptions(request)

           val result = engine.compressionEngine.compress(videoFile, options)

            result?.path
        }
        return thumbnails
    }
}
