package app.thumbnail

import java.io.File
import kotlin.math.max
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * Estimates compression progress while the engine is running and reports it on the main thread.
 *
 * Progress combines an estimate from the elapsed time, relative to the video duration, with an
 * estimate from the current size of [outputFile], relative to the source size.
 */
class CompressionMonitor(
    private val video: VideoInfo,
    private val engine: CompressionEngine,
    private val outputFile: File,
    private val settings: EncoderSettings,
) {
    /**
     * Wall-clock start of monitoring; elapsed is measured from here in milliseconds.
     */
    private var startTime = 0L
    private var duration = 0L
    private var sourceSize = 0L
    private var lastCheckTime = 0L
    private var elapsed = 0L
    private var progress = 0.0f

    suspend fun monitor() {
        // Reuse the engine's MemoryInfo for each check.
        val memoryInfo = engine.memoryInfo
        startTime = System.currentTimeMillis()
        duration = video.duration
        sourceSize = video.size
        // Zero makes the first pass check memory at once, since now minus zero exceeds 5000.
        lastCheckTime = 0

        // Small initial delay to allow compression to start.
        delay(1000)

        // Progress is never set to 1 here; the loop only ends when the engine stops running or is
        // cancelled.
        while (engine.running.get() && !engine.cancelled.get()) {
            try {
                val now = System.currentTimeMillis()
                elapsed = now - startTime

                // Check memory at most every 5 seconds.
                if (now - lastCheckTime > 5000) {
                    engine.activityManager.getMemoryInfo(memoryInfo)
                    if (memoryInfo.lowMemory) {
                        // While memory is low, wait a little and check again.
                        delay(300)
                        // Skips the timestamp update and progress report, so memory is checked
                        // again on every pass until it is no longer low.
                        continue
                    }
                    // Update the last check timestamp only after a successful memory info fetch.
                    lastCheckTime = now
                }

                // Time-based estimate, assuming compression takes about twice the video duration.
                val byTime = if (duration > 0L) {
                    // elapsed is in milliseconds, so this assumes duration is too. With
                    // duration 10000, estimated is 20000 and 5000 ms elapsed gives 0.25.
                    val estimated = duration * 2L
                    val r = elapsed.toFloat() / estimated.toFloat()
                    if (r > 0.95f) 0.95f else r
                } else 0.0f

                // Size-based estimate against half of the source size.
                val bySize = if (outputFile.exists() && sourceSize > 0L) {
                    val currentSize = engine.currentSize(outputFile)
                    // Source 100 MB with 25 MB written gives 0.5, weighted below to 0.35.
                    val s = currentSize / (sourceSize * 0.5f)
                    if (s > 0.95f) 0.95f else s
                } else 0.0f

                // Size-based progress is weighted by 0.7.
                progress = max(byTime, bySize * 0.7f).coerceIn(0f, 0.98f)

                // Report progress on the main thread.
                withContext(Dispatchers.Main) {
                    settings.updateProgress(progress)
                }

                // Pause before the next sample.
                delay(100)
            } catch (e: OutOfMemoryError) {
                // Free memory and wait longer before retrying.
                System.gc()
                // OutOfMemoryError is not an Exception, so it needs its own catch to keep the loop
                // alive.
                delay(1000)
            } catch (e: Exception) {
                // Keep the loop running.
                delay(100)
            }
        }
    }
}
