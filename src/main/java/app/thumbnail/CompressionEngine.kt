/*
 * Does the media work: it saves one scaled frame as an image, and it re-encodes a video to H.264
 * on a worker thread. The video job shares running, cancelled and worker across threads. The
 * plugin's cancel call sets cancelled, the transcode loops poll it, and the worker resets the
 * others when it ends. The callback is answered from that worker thread.
 */
package app.thumbnail

import android.app.ActivityManager
import android.content.Context
import android.graphics.Bitmap
import android.media.*
import android.media.MediaCodec.BUFFER_FLAG_CODEC_CONFIG
import android.media.MediaCodec.BUFFER_FLAG_END_OF_STREAM
import android.media.MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible
import android.media.MediaFormat.*
import java.io.File
import java.nio.ByteBuffer
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.launch

class CompressionEngine(private val compressor: Compressor) {
    val running = AtomicBoolean(false)
    /**
     * Set by the plugin's cancel call and cleared first by every compress, so a cancel sent before
     * a job starts is lost.
     */
    val cancelled = AtomicBoolean(false)
    @Volatile var worker: Thread? = null
    val activityManager get() = compressor.context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
    val memoryInfo = ActivityManager.MemoryInfo()

    fun currentSize(file: File) = file.length()

    fun compress(video: VideoInfo, options: ThumbnailOptions): File? = MediaMetadataRetriever().use { retriever ->
        retriever.setDataSource(video.path)
        // The retriever takes microseconds, so 500 ms becomes 500000.
        val frame = retriever.getFrameAtTime(options.timeMs * 1000L) ?: return null
        // Fits the max size, never enlarging.
        val scale = minOf(1f, (options.maxWidth ?: frame.width) / frame.width.toFloat(), (options.maxHeight ?: frame.height) / frame.height.toFloat())
        // Example: a 320x240 frame with both maxima at 100 gives scale min(1, 0.3125, 0.417) =
        // 0.3125, so the image is 100x75. Without maxima the scale is 1.
        val bitmap = Bitmap.createScaledBitmap(frame, (frame.width * scale).toInt(), (frame.height * scale).toInt(), true)
        // Without an outputPath, a new temp file in the cache dir is used, ending in the format's
        // extension.
        val file = options.outputPath?.let(::File) ?: File.createTempFile("thumbnail", "." + options.format.value, compressor.context.cacheDir)
        file.outputStream().use { bitmap.compress(options.format.compressFormat, options.quality, it) }
        file
    }

    /**
     * Returns at once. The worker later answers the callback with a CompressResult, a CANCELLED
     * error or an ERROR error.
     */
    fun compress(video: VideoInfo, options: CompressOptions, callback: CompressionCallback) {
        cancelled.set(false)
        running.set(true)
        val output = File(options.outputPath)
        compressor.scope.launch { CompressionMonitor(video, this@CompressionEngine, output, options.options).monitor() }
        Thread {
            try {
                transcode(video.path, options)
                // A cancelled transcode returns normally, so this flag, not an exception, picks
                // the answer.
                if (cancelled.get()) callback.error("CANCELLED", "Compression cancelled", null)
                else callback.success(CompressResult(output.path, video.path, output.length(), video.size))
            } catch (e: Exception) {
                // Every failure ends here, including a file with no video track, whose index of -1
                // makes formats[-1] throw.
                callback.error("ERROR", "Failed to compress video: ${e.message}", null)
            } finally {
                worker = null
                running.set(false)
            }
        }.also { worker = it }.start()
    }

    // Extractor -> decoder -> H.264 encoder -> muxer, then the audio as it is.
    private fun transcode(path: String, options: CompressOptions) {
        val extractor = MediaExtractor().apply { setDataSource(path) }
        val formats = (0 until extractor.trackCount).map { extractor.getTrackFormat(it) }
        // Index of the first track whose MIME type starts with kind, or -1 when there is none.
        fun track(kind: String) = formats.indexOfFirst { it.getString(KEY_MIME)!!.startsWith(kind) }
        val videoIndex = track("video/")
        val audioIndex = if (options.keepAudio) track("audio/") else -1
        val input = formats[videoIndex]
        extractor.selectTrack(videoIndex)
        val decoder = MediaCodec.createDecoderByType(input.getString(KEY_MIME)!!).apply { configure(input, null, null, 0); start() }
        // The output keeps the input size. Bit rate is EncoderSettings.bitRate or the preset's
        // (MEDIUM gives 2500000), at 30 fps with a key frame every second.
        val format = createVideoFormat(MIMETYPE_VIDEO_AVC, input.getInteger(KEY_WIDTH), input.getInteger(KEY_HEIGHT)).apply {
            setInteger(KEY_BIT_RATE, options.options.bitRate ?: options.quality.bitRate)
            setInteger(KEY_FRAME_RATE, 30)
            setInteger(KEY_I_FRAME_INTERVAL, 1)
            setInteger(KEY_COLOR_FORMAT, COLOR_FormatYUV420Flexible)
        }
        val encoder = MediaCodec.createEncoderByType(MIMETYPE_VIDEO_AVC).apply { configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE); start() }
        // A muxer accepts no tracks after start, so it is started only once the encoder reports
        // its output format below.
        val muxer = MediaMuxer(options.outputPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
        val decoded = MediaCodec.BufferInfo()
        val info = MediaCodec.BufferInfo()
        var track = -1
        var audioTrack = -1
        var inputDone = false
        var pending = -1 // a decoded buffer that waits for an encoder input
        try {
            // Each pass moves every stage one step with a 10 ms timeout. The loop ends on cancel
            // or when the encoder emits end of stream.
            while (!cancelled.get() && info.flags and BUFFER_FLAG_END_OF_STREAM == 0) {
                val i = if (inputDone) -1 else decoder.dequeueInputBuffer(TIMEOUT_US)
                if (i >= 0) {
                    val n = extractor.readSampleData(decoder.getInputBuffer(i)!!, 0)
                    inputDone = n < 0
                    // At end of input, readSampleData gives -1, so an empty end-of-stream buffer
                    // is queued with its size clamped to 0.
                    decoder.queueInputBuffer(i, 0, maxOf(n, 0), extractor.sampleTime, if (inputDone) BUFFER_FLAG_END_OF_STREAM else 0)
                    extractor.advance()
                }
                // Negative results such as try-again leave pending negative, so nothing moves on
                // this pass. After the decoder's end of stream it is not asked again.
                if (pending < 0 && decoded.flags and BUFFER_FLAG_END_OF_STREAM == 0) pending = decoder.dequeueOutputBuffer(decoded, TIMEOUT_US)
                val e = if (pending >= 0) encoder.dequeueInputBuffer(TIMEOUT_US) else -1
                if (e >= 0) {
                    encoder.getInputBuffer(e)!!.put(decoder.getOutputBuffer(pending)!!)
                    // The decoder's flags travel with the data, so its end of stream reaches the
                    // encoder.
                    encoder.queueInputBuffer(e, 0, decoded.size, decoded.presentationTimeUs, decoded.flags)
                    decoder.releaseOutputBuffer(pending, false)
                    pending = -1
                }
                val o = encoder.dequeueOutputBuffer(info, TIMEOUT_US)
                if (o == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    track = muxer.addTrack(encoder.outputFormat)
                    if (audioIndex >= 0) audioTrack = muxer.addTrack(formats[audioIndex])
                    muxer.start()
                } else if (o >= 0) {
                    // Codec-config buffers are skipped because the muxer takes that data from the
                    // track format.
                    if (info.size > 0 && info.flags and BUFFER_FLAG_CODEC_CONFIG == 0) muxer.writeSampleData(track, encoder.getOutputBuffer(o)!!, info)
                    encoder.releaseOutputBuffer(o, false)
                }
            }
            // Audio is copied after all the video, by rewinding the same extractor on the audio
            // track.
            extractor.unselectTrack(videoIndex)
            if (audioTrack >= 0) extractor.selectTrack(audioIndex)
            extractor.seekTo(0, MediaExtractor.SEEK_TO_CLOSEST_SYNC)
            val buffer = ByteBuffer.allocate(1 shl 20)
            while (audioTrack >= 0 && !cancelled.get()) {
                buffer.clear()
                val n = extractor.readSampleData(buffer, 0)
                if (n < 0) break
                buffer.position(0).limit(n)
                info.set(0, n, extractor.sampleTime, extractor.sampleFlags)
                muxer.writeSampleData(audioTrack, buffer, info)
                extractor.advance()
            }
            // The muxer was started only if a format change arrived, so stop is skipped otherwise.
            if (track >= 0) muxer.stop()
        } finally {
            decoder.release()
            encoder.release()
            muxer.release()
            extractor.release()
        }
    }

    private companion object {
        const val TIMEOUT_US = 10_000L
    }
}
