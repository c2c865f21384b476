package app.runner

import com.altatix.findbugs.target.TestDevice
import kotlinx.coroutines.flow.Flow
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds

/**
 * A stream of JPEG frames.
 *
 * - [ScreencastFlow] streams the screencast of a process found by pid.
 * - [AdbScreenshot] / [SimulatorScreenshot] stream frames from a device given by serial.
 */
interface ScreencastSource {
    fun frames(): Flow<ByteArray>

    /**
     * Selects the source for a run session:
     * - no serial → [ScreencastFlow] tied to [pidProvider]
     * - serial of an iOS device → [SimulatorScreenshot]
     * - any other serial → [AdbScreenshot]
     */
    companion object {
        fun create(
            serial: String?,
            pidProvider: suspend () -> Long?,
            runningProvider: () -> Boolean = { true },
            runner: ProcessRunner = ProcessOptions(),
        ): ScreencastSource {
            // This is read on each poll, so device sessions use 500 ms while running and 5 s
            // otherwise. The default runningProvider keeps it at 500 ms.
            val pollIntervalProvider: () -> Duration = {
                if (runningProvider()) 500.milliseconds else 5.seconds
            }
            return when {
                // Without a serial, runningProvider and runner go unused.
                serial == null -> ScreencastFlow(pidProvider)
                // The comparison is exact and case-sensitive. Any other platform string selects
                // the Android session.
                TestDevice.forIdentifier(serial).platform == "iOS" ->
                    SimulatorScreenshot(serial, runner, pollIntervalProvider)
                else -> AdbScreenshot(serial, runner, pollIntervalProvider)
            }
        }
    }
}
