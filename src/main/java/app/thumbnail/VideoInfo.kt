/*
 * Holds what readVideoInfo learns of a video; ReadVideoTask only calls it.
 */
package app.thumbnail

// Duration in ms, size in bytes.
class VideoInfo(val path: String, val duration: Long, val size: Long)

class ReadVideoTask(private val compressor: Compressor, private val path: String) {
    fun run() = compressor.readVideoInfo(path)
}
