package app.runner

import com.altatix.client.response.RunResponse
import com.altatix.findbugs.run.RunEvidence
import com.altatix.findbugs.step.FlowStep
import com.altatix.findbugs.target.TestDevice
import com.altatix.mobilepilot.MaestroFlow
import com.altatix.mobilepilot.MaestroRun
import java.nio.file.Files
import java.nio.file.Path
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.minutes
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

/**
 * Runs Maestro flows as runs of [houston], on a phone, a simulator or the web, and keeps what each
 * run shows in [inspector].
 *
 * [artifacts] starts the flow; [deviceChecker] tells whether the flow's app is on a device.
 */
class MaestroRunner(
    val houston: RunClient,
    val artifacts: MaestroArtifacts,
    val inspector: RunStore,
    val deviceChecker: DeviceChecker = AppInstallChecker(),
) {
    /**
     * Runs [flow] of the project at [projectDir] on the device [label] names (any ready one when
     * null), and returns what it showed.
     *
     * [onStarted] gets the run once it started, [emitNote] each piece of console output with the
     * run's folder, [onSteps] the steps as they change, [onStep] each new screen picture with its
     * number. [isRecording] says whether someone is watching, so screens are taken often.
     */
    suspend fun runOnReadyDevice(
        projectDir: Path,
        flow: MaestroFlow,
        label: String?,
        listDevices: suspend () -> List<TestDevice>,
        onStarted: suspend (MaestroRun) -> Unit,
        emitNote: suspend (text: String, runDir: Path) -> Unit,
        onSteps: suspend (List<FlowStep>) -> Unit,
        onStep: suspend (screenPath: String, frame: Int) -> Unit,
        isRecording: () -> Boolean,
    ): RunEvidence = TODO("issue 8: maestro")

    /** The run with [runId] as [houston] lists it now, or null. */
    fun findRun(runId: String): RunResponse? = houston.findRun(runId)

    /**
     * Writes the output of run [runId] into [logFile] as it comes, passing each piece to [onWrite],
     * and returns the whole log once the run has ended.
     */
    suspend fun collectLog(runId: String, logFile: Path, onWrite: suspend (String, Path) -> Unit): String {
        // RunOutputWriter only appends, so the file is made empty first.
        runInterruptible(Dispatchers.IO) {
            Files.createDirectories(logFile.parent)
            Files.writeString(logFile, "")
        }
        houston.streamOutput(runId).collect(RunOutputWriter(onWrite, logFile))
        return runInterruptible(Dispatchers.IO) { Files.readString(logFile) }
    }

    /** How long to wait: between polls, for a whole run, and for its last output after it ended. */
    data class Timeouts(val pollInterval: Duration, val run: Duration, val drain: Duration)

    companion object {
        /** The waits every run uses. */
        val timeouts = Timeouts(pollInterval = 300.milliseconds, run = 10.minutes, drain = 400.milliseconds)
    }
}
