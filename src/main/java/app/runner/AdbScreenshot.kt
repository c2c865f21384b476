/*
 * Turns adb screen captures of one device into compressed PNG byte frames by handing
 * PollingFlow.pollDistinct a block that yields null whenever either adb step fails.
 */
package app.runner

import com.altatix.process.ProcessSpec
import java.nio.file.Files
import java.util.concurrent.CancellationException
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.runInterruptible

/**
 * Polls `adb shell screencap -p` repeatedly. Each capture shells out twice
 * (screencap to device storage, then pull to host).
 */
class AdbScreenshot(
    private val serial: String,
    private val runner: ProcessRunner,
    private val pollInterval: () -> Duration,
    private val adbPath: String = DeviceLister.findAdbPath(),
) : ScreencastSource {
    override fun frames(): Flow<ByteArray> = PollingFlow.pollDistinct(pollInterval) {
        val tmp = runInterruptible(Dispatchers.IO) { Files.createTempFile("wtfcode-screen", ".png") }
        try {
            // The && short-circuits, so the pull is skipped when screencap fails.
            val ok = runAdbCommand(listOf(adbPath, "-s", serial, "shell", "screencap", "-p", "/data/local/tmp/wtfcode-screen.png"))
                && runAdbCommand(listOf(adbPath, "-s", serial, "pull", "/data/local/tmp/wtfcode-screen.png", tmp.toString()))
            if (ok) runInterruptible(Dispatchers.IO) { ImageCompressor.compress(Files.readAllBytes(tmp)) } else null
        } finally {
            // Runs even on failure or cancellation, so each capture deletes its host temp file.
            runInterruptible(Dispatchers.IO) { Files.deleteIfExists(tmp) }
        }
    }

    /**
     * Passes a five-second limit to runner.run; a ProcessException becomes false, so a failed
     * capture yields null rather than ending the flow.
     */
    private suspend fun runAdbCommand(args: List<String>) = try {
        runner.run(ProcessSpec(args), 5.seconds).ok
    } catch (ce: CancellationException) {
        throw ce
    } catch (_: ProcessException) {
        false
    }
}
