/*
 * Adapts the compression callback in two ways. One relays the outcome to a wrapped callback by
 * launching on the plugin's scope. The other only records it in arrays the caller owns.
 */
package app.thumbnail

import kotlinx.coroutines.launch

// Answers Dart on the main thread.
class CompressDoneAdapter(private val compressor: Compressor, private val filePath: String, private val callback: CompressionCallback) : CompressionCallback {
    /**
     * The result must be a CompressResult; the wrapped callback receives its map.
     */
    override fun success(result: Any?) { compressor.scope.launch { callback.success((result as CompressResult).toMap()) } }
    /**
     * The wrapped callback gets filePath as the details, in place of errorDetails.
     */
    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { compressor.scope.launch { callback.error(errorCode, errorMessage, filePath) } }
    override fun notImplemented() = error("ERROR", "Not implemented", null)
}

class CompressionCallbackAdapter(
    compressor: Compressor, videoPath: String, quality: Int, extraArgs: List<*>, private val resultHolder: Array<Any?>, private val errorHolder: Array<Any?>,
) : CompressionCallback {
    /**
     * Only slot 0 of each array is written, and an error keeps just its message.
     */
    override fun success(result: Any?) { resultHolder[0] = result }
    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { errorHolder[0] = errorMessage }
    override fun notImplemented() = error("ERROR", "Not implemented", null)
}
