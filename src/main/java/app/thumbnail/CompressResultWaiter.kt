package app.thumbnail

import kotlinx.coroutines.delay

/**
 * Awaits the result of a video compression operation by polling the engine.
 *
 * Registers a result callback via [CompressionEngine.compress], which stores the
 * outcome (success or error), and polls until either a result is available or the
 * compression pipeline stops.  On success the [CompressResult] is converted to a map.
 * If no result was produced (e.g. engine stopped early), a fallback error map is returned.
 *
 * @param compressor owning compressor providing the engine instance.
 * @param video source video metadata used as the compression input.
 * @param options compression settings.
 * @param videoPath original source path, included in fallback error output.
 * @param quality the quality value passed to [CompressionCallbackAdapter].
 * @param extraArgs additional arguments passed to [CompressionCallbackAdapter].
 */
internal suspend fun awaitCompressResult(compressor: Compressor, video: VideoInfo, options: CompressOptions, videoPath: String, quality: Int, extraArgs: List<*>): Map<String?, Any?> {
    // One-element arrays serve as mutable slots the adapter fills with the result or the error.
    val resultHolder = arrayOfNulls<Any?>(1)
    val errorHolder = arrayOfNulls<Any?>(1)

    compressor.compressionEngine.compress(
        video,
        options,
        CompressionCallbackAdapter(
            compressor,
            videoPath,
            quality,
            extraArgs,
            resultHolder,
            errorHolder
        )
    )

    // Polls every 100 ms; stops early when the engine is no longer running or has no worker, even
    // with both slots empty.
    while (resultHolder[0] == null &&
        errorHolder[0] == null &&
        compressor.compressionEngine.running.get() &&
        compressor.compressionEngine.worker != null
    ) {
        delay(100)
    }

    // A stored result wins even if an error was also recorded.
    return if (resultHolder[0] != null) {
        val result = resultHolder[0] as CompressResult
        result.toMap()
    } else {
        // Reached on an error or when the engine stopped without filling either slot.
        mapOf(
            "success" to false,
            "error" to ((errorHolder[0] as String?) ?: "Unknown error"),
            "videoPath" to videoPath
        )
    }
}
