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
            val options = ThumbnailOptions(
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

           val result = engine.compressionEngine.compress(videoFile, options)

            result?.path
        }
        return thumbnails
    }
}
