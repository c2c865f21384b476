package app.runner

import com.altatix.client.response.RunResponse
import com.altatix.findbugs.engine.Engine
import com.altatix.findbugs.run.CheckStatus
import com.altatix.findbugs.run.MaestroReport
import com.altatix.findbugs.run.RunEvidence
import com.altatix.findbugs.step.FlowStep
import com.altatix.findbugs.step.FlowSteps
import com.altatix.findbugs.suite.FlowHeader
import com.altatix.findbugs.target.Served
import com.altatix.findbugs.target.TestDevice
import com.altatix.mobilepilot.MaestroFlow
import com.altatix.mobilepilot.MaestroRun
import java.nio.file.Files
import java.nio.file.Path
import java.util.UUID
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.minutes
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.async
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Runs Maestro flows as runs of [houston], on a phone, a simulator or the web, and keeps what each
 * run shows in [runStore].
 *
 * [artifacts] starts the flow; [deviceChecker] tells whether the flow's app is on a device. A web
 * flow runs only once its page answers.
 */
class MaestroRunner(
    val houston: RunClient,
    val artifacts: MaestroArtifacts,
    val runStore: RunStore,
    val deviceChecker: DeviceChecker = AppInstallChecker(),
) {
    private val probe = ServerProbe(PortProcessFinder(), houston)

    /**
     * Runs [flow] of the project at [projectDir] on the device [deviceSelector] names (any ready one when
     * null), and returns what it showed.
     *
     * [onStarted] gets the run once it started, [emitNote] each piece of console output with the
     * run's folder, [onSteps] the steps as they change, [onScreen] each new screen picture with its
     * number. [isRecording] says whether someone is watching, so screens are taken often.
     */
    suspend fun runOnReadyDevice(
        projectDir: Path,
        flow: MaestroFlow,
        deviceSelector: String?,
        listDevices: suspend () -> List<TestDevice>,
        onStarted: suspend (MaestroRun) -> Unit,
        emitNote: suspend (text: String, runDir: Path) -> Unit,
        onSteps: suspend (List<FlowStep>) -> Unit,
        onScreen: suspend (screenPath: String, frame: Int) -> Unit,
        isRecording: () -> Boolean,
    ): RunEvidence = coroutineScope {
        val name = (flow as? MaestroFlow.File)?.path ?: "draft.yaml"
        val root = canonicalPath(projectDir)
        fun blocked(why: String) =
            RunEvidence(CheckStatus.BLOCKED, null, name, error = why, root = root, engine = Engine.MAESTRO)

        val text = when (flow) {
            is MaestroFlow.File -> runInterruptible(Dispatchers.IO) { FlowLoader.readSpecFile(projectDir, flow.path) }
            is MaestroFlow.Draft -> flow.source
        } ?: return@coroutineScope blocked("`$name` could not be read. Give the path of a flow inside the folder, then run again.")
        val header = FlowHeader.parse(text)
        // The header decides where the flow runs: `url` in the browser, `appId` on a device.
        var served: Served.Go? = null
        var device: TestDevice? = null
        when (header?.platform) {
            FlowHeader.WEB -> when (val verdict = probe.check(projectDir, header.url!!, null)) {
                is Served.Refused -> return@coroutineScope blocked(verdict.reason)
                is Served.Go -> served = verdict
            }
            FlowHeader.MOBILE -> {
                val devices = listDevices().filter { deviceSelector == null || it.id == deviceSelector || it.name == deviceSelector }
                if (devices.isEmpty()) {
                    return@coroutineScope blocked(
                        if (deviceSelector == null) "No phone or simulator is connected. Connect one or start an emulator, then run again."
                        else "No phone or simulator `$deviceSelector` is connected. `find-bugs devices` lists the connected ones."
                    )
                }
                val checked = DeviceFanOutLambda(devices, this@MaestroRunner, header.appId!!).runSuspend(this)
                // A device that could not be asked may still have the app, so it comes next.
                device = (checked.firstOrNull { it.second == true } ?: checked.firstOrNull { it.second == null })?.first
                    ?: return@coroutineScope blocked(
                        "`${header.appId}` is not installed on ${devices.joinToString(", ") { it.name }}. Build and install it there, then run again."
                    )
            }
            else -> return@coroutineScope blocked(
                "`$name` names neither `url:` (a web flow) nor `appId:` (a mobile flow) in its first part. Add one above `---`, then run again."
            )
        }

        val run = RunFlowLambda(this@MaestroRunner, projectDir, flow, UUID.randomUUID().toString(), device).runSuspend(this)
        val runDir = run.report.parent
        val id = run.run.id
        onStarted(run)
        val reader = MaestroLogReader(FlowSteps.parse(text) ?: FlowSteps())
        val log = async { RunFlowTask(this@MaestroRunner, id, runDir.resolve("console.log"), emitNote).runFlow(this) }
        val poller = launch { PathPoller(reader, runDir, onSteps).runLoop(this) }
        val screen = launch {
            val source = ScreencastSource.create(device?.id, { AwaitPidTask(run, this@MaestroRunner).awaitPid() }, isRecording)
            SaveFramesLambda(source, onScreen, runDir.resolve("screen.jpg"), runDir).runSuspend(this)
        }
        val ended = try {
            withTimeoutOrNull(timeouts.run) { houston.runs.first { EndedRunCheck(id).containsEndedRun(it) } }
        } finally {
            // A run that timed out, or whose wait was cancelled, is stopped rather than left going.
            if (houston.findRun(id)?.endedAt == null) withContext(NonCancellable) { houston.stop(id) }
        }
        val final = FetchRunTask(this@MaestroRunner, id).fetchRun(this)
            ?: FetchRunByIdTask(this@MaestroRunner, id).fetchRunById(this)
            ?: FindRunTask(this@MaestroRunner, id).findRun(this)
        poller.cancelAndJoin()
        screen.cancel()
        val output = withTimeoutOrNull(timeouts.drain) { AwaitResultTask(log).awaitResult(this) }
        log.cancel()

        val report = runInterruptible(Dispatchers.IO) { if (Files.exists(run.report)) MaestroReport.parse(run.report) else null }
        val failures = report?.failures.orEmpty()
        val explained = ErrorTranslator.explainAll(failures)
        val (status, error) = when {
            ended == null -> CheckStatus.BLOCKED to "The flow did not finish in ${timeouts.run.inWholeMinutes} minutes and was stopped."
            report == null -> CheckStatus.BLOCKED to (ErrorTranslator.explain(output.orEmpty())
                ?: "Maestro stopped (exit ${final.exitCode}) before it wrote a report. Its output is in ${runDir.resolve("console.log")}.")
            explained != null -> CheckStatus.BLOCKED to explained
            final.exitCode == 0 && report.statuses.all { it == "SUCCESS" } -> CheckStatus.PASSED to null
            else -> CheckStatus.FAILED to null
        }
        // The last lines of the log may have come after the poller's last look.
        runInterruptible(Dispatchers.IO) { reader.hasMatchingStep(runDir) }
        onSteps(reader.steps)
        val evidence = RunEvidence(
            status = status,
            device = device?.id,
            flow = name,
            exitCode = final.exitCode,
            failures = failures,
            report = run.report.takeIf { report != null }?.toString(),
            log = runDir.resolve("console.log").toString(),
            error = error,
            id = runDir.fileName.toString(),
            root = root,
            // The live screen is not a picture of the run.
            pictures = runInterruptible(Dispatchers.IO) { runStore.listImages(runDir) }.filterNot { it == runDir.resolve("screen.jpg").toString() },
            startedAt = final.startedAt,
            endedAt = final.endedAt,
            runner = served?.runner,
            server = served?.server,
            steps = reader.steps,
            engine = Engine.MAESTRO,
            command = final.command.joinToString(" "),
            page = header.url,
        )
        withContext(NonCancellable) { SaveEvidence(this@MaestroRunner, evidence).execute(this) }
        evidence
    }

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
