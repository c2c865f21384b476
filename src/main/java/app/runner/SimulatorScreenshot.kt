/*
 * Streams screenshots of one simulator device: each poll has xcrun simctl write a PNG into a fresh
 * temp file, shrinks it through ImageCompressor, then deletes the file. PollingFlow drops repeated
 * identical frames, and a failed command or undecodable image yields null, so five in a row end
 * the flow.
 */
package app.runner

import com.altatix.process.ProcessSpec
import java.nio.file.Files
import java.nio.file.Path
import kotlin.coroutines.cancellation.CancellationException
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withContext

class SimulatorScreenshot(
    private val deviceId: String,
    private val runner: ProcessRunner,
    private val pollInterval: () -> Duration,
    private val xcrunPath: String = "/usr/bin/xcrun",
) : ScreencastSource {

    /**
     * [pollInterval] gives the time between captures.
     */
    override fun frames(): Flow<ByteArray> = PollingFlow.pollDistinct(pollInterval, ::captureScreenshot)

    private suspend fun captureScreenshot(): ByteArray? {
        // Blocking file work runs on the IO dispatcher and is interrupted if the collecting
        // coroutine is cancelled.
        val path = runInterruptible(Dispatchers.IO) { createTempPng() }
        try {
            val ok = try {
                val spec = ProcessSpec(
                    listOf(xcrunPath, "simctl", "io", deviceId, "screenshot", "--type=png", path.toString())
                )
                // Each capture command gets at most 5 seconds; a result that is not ok and a
                // ProcessException both become a null frame.
                runner.run(spec, 5.seconds).ok
            } catch (e: CancellationException) {
                throw e
            } catch (e: ProcessException) {
                false
            }
            if (!ok) return null
            return runInterruptible(Dispatchers.IO) { readAndCompress(path) }
        } finally {
            // Runs whether the capture succeeded, failed, threw or was cancelled, so temp files do
            // not pile up.
            withContext(NonCancellable) { runInterruptible(Dispatchers.IO) { deleteFile(path) } }
        }
    }

    private fun createTempPng(): Path = Files.createTempFile("wtfcode-screen", ".png")

    private fun readAndCompress(path: Path): ByteArray? = ImageCompressor.compress(Files.readAllBytes(path))

    private fun deleteFile(path: Path): Boolean = Files.deleteIfExists(path)
}
