package app.runner

import com.altatix.findbugs.engine.Engine
import com.altatix.findbugs.engine.TestRef
import com.altatix.findbugs.run.RunEvidence
import com.altatix.findbugs.suite.SpecHeader
import com.altatix.findbugs.target.TestDevice
import com.altatix.mobilepilot.MaestroFlow
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.runInterruptible
import java.nio.file.Path
import kotlin.time.Duration.Companion.milliseconds

/// Runs a [TestRef] as a Maestro flow through [MaestroRunner].
///
/// - [TestRef.Saved] runs from its file; [TestRef.Draft] runs its inline source.
/// - [TestRef.Project] is not run as a Maestro flow.
class MaestroBackend(
    private val maestro: MaestroRunner,
    private val listDevices: suspend () -> List<TestDevice>,
) : TestRunner {

    val engine: Engine get() = Engine.MAESTRO

    /**
     * A Draft whose source has a spec header comment is left to another runner.
     */
    override fun canRun(ref: TestRef): Boolean = when (ref) {
        is TestRef.Saved -> TestRef.isYamlSpec(ref.path)
        is TestRef.Draft -> !SpecHeader.hasHeaderComment(ref.source)
        is TestRef.Project -> false
    }

    override suspend fun runTest(
        workingDir: Path,
        ref: TestRef,
        deviceSelector: String?,
        recorder: StepRecorder,
    ): RunEvidence = coroutineScope {
        // canRun returns false for Project, so this throw is reached only by callers that skip
        // canRun.
        val flow = when (ref) {
            is TestRef.Saved -> MaestroFlow.File(ref.path)
            is TestRef.Draft -> MaestroFlow.Draft(ref.source)
            is TestRef.Project -> throw IllegalArgumentException(
                "The project's own tests do not run as a Maestro flow."
            )
        }
        // While the flow runs, the files in its report directory are polled and handed to the recorder.
        val files = ChangedFileFilter { listedFiles(it) }
        // This stays null when the run fails before onStarted, so the finally block has nothing to
        // cancel.
        var watcher: Job? = null
        // Numbers the pictures found in the report directory, from 1.
        var pictures = 0
        try {
            maestro.runOnReadyDevice(
                projectDir = workingDir,
                flow = flow,
                deviceSelector = deviceSelector,
                listDevices = listDevices,
                onStarted = { run ->
                    val arguments = run.run.command
                    val device = arguments.indexOf("--device").let { index ->
                        if (index >= 0) arguments.getOrNull(index + 1) else null
                    }
                    recorder.record(
                        run.report.parent.fileName.toString(),
                        if (device == null) "web" else "mobile",
                        device,
                    )
                    val directory = run.report.parent
                    // The watcher runs in this run's scope and is cancelled once the run ends.
                    watcher = launchBlock(this) {
                        // The loop never ends by itself and stops only when the watcher is
                        // cancelled.
                        while (true) {
                            // The first poll comes one interval after the run starts, and the
                            // delay is also where cancellation takes effect.
                            delay(pollInterval)
                            // Listing blocks, so it runs on the IO pool, and a cancellation
                            // interrupts it instead of waiting for it to finish.
                            val changed = runInterruptible(Dispatchers.IO) {
                                files.changedFiles(directory)
                            }
                            changed.forEach { recorder.recordScreen(it, ++pictures) }
                        }
                    }
                },
                emitNote = { text, _ -> recorder.recordNote(text) },
                onSteps = recorder::recordSteps,
                onScreen = recorder::recordScreen,
                isRecording = recorder::isEnabled,
            )
        } finally {
            // Cancelling here also covers a run that throws. Without it, the endless poll loop
            // would keep this coroutineScope from returning.
            watcher?.cancel()
        }
    }

    /// Every file listed in the flow's directory, except the screenshot.
    private fun listedFiles(directory: Path): List<String> = maestro.runStore.listImages(directory)
        .filterNot { it == directory.resolve("screen.jpg").toString() }

    private companion object {
        /// How often the flow's directory is re-listed while the run proceeds.
        val pollInterval = 300.milliseconds
    }
}
