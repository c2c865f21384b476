package app.runner

import com.altatix.findbugs.CheckEvent
import com.altatix.findbugs.engine.ProjectEngine
import com.altatix.findbugs.engine.TestRef
import com.altatix.findbugs.run.CheckStatus
import com.altatix.findbugs.run.PlaywrightChecks
import com.altatix.findbugs.run.RunEvidence
import com.altatix.findbugs.step.FlowStep
import com.altatix.findbugs.target.TestDevice
import com.altatix.notification.Link
import com.altatix.notification.Work
import java.nio.file.Path
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.channelFlow

// Dispatches a test reference to the first runner that can run it.
class TestRunner2(private val testSources: List<TestRunner>, private val notifier: Notifier) {
    constructor(maestro: MaestroRunner, notifier: Notifier, checks: PlaywrightChecks? = null,
        engine: ProjectEngine? = null, devices: (suspend () -> List<TestDevice>)? = null,
    ) : this(listOfNotNull(checks?.let(::PlaywrightBackend), MaestroRunner2(maestro, devices), engine), notifier)

    fun runTest(path: Path, ref: TestRef, platform: String?,
        isCancelled: () -> Boolean): Flow<CheckEvent> = channelFlow {
        val label: String = ref.label
        val task: AppTask = notifier.begin(Work(kind = "test-run", name = "Test · ${label.substringAfterLast('/')}",
            tool = path.toString(), link = Link.create()))
        // Random id until a runner's onRun supplies its own.
        val reporter = EventReporter(sink = this, runId = UUID.randomUUID().toString(), title = label,
            cancelCheck = isCancelled)

        try {
            // first runner with canRun: list order decides which one runs it.
            val source: TestRunner = testSources.firstOrNull { it.canRun(ref) }
                ?: throw IllegalArgumentException("Nothing here runs `$label`: a test is a " +
                        "Playwright spec (.pw.ts), a Maestro flow (.yaml) or a test file of the project.")
            val evidence: RunEvidence = source.runTest(path, ref, platform, reporter)
            // Only BLOCKED fails the task; a test that ran and failed still completes it, with a
            // failure note.
            if (evidence.status == CheckStatus.BLOCKED) task.fail(evidence.error ?: "The test could not run.")
            else task.done(if (evidence.status == CheckStatus.PASSED) "Passed." else "The test reported a failure.")
            // A runner that set no id falls back to the reporter's, which onRun may have replaced
            // with the runner's own.
            send(buildEvent(evidence.copy(id = evidence.id ?: reporter.runId), label))
        } catch (e: CancellationException) {
            // Rethrown so cancelling the flow is not reported as a blocked result.
            throw e
        } catch (e: IllegalArgumentException) {
            // This covers the no-runner case above; its message is shown as it is.
            val message: String = e.message ?: "The test could not run."
            task.fail(message)
            send(buildEvent(blocked(platform, label, path, reporter.runId, message), label))
        } catch (e: Exception) {
            val message: String = ErrorFactory.messageOf(e, "The test could not run.")
            task.fail(message)
            send(buildEvent(blocked(platform, label, path, reporter.runId, message), label))
        } finally {
            // Runs on every path, cancellation included, after done or fail.
            task.finish()
        }
    }

    /**
     * The final "result" event uses the last picture as screenPath, which is null when there are
     * no pictures.
     */
    private fun buildEvent(evidence: RunEvidence, label: String): CheckEvent = CheckEvent(
        type = "result",
        runId = evidence.id,
        name = label,
        platform = evidence.platform,
        device = evidence.device,
        status = evidence.status,
        error = evidence.error,
        failures = evidence.failures,
        screenPath = evidence.pictures.lastOrNull(),
        screens = evidence.pictures,
        evidence = evidence,
    )

    private fun blocked(platform: String?, label: String, path: Path, runId: String, message: String): RunEvidence =
        RunEvidence(status = CheckStatus.BLOCKED, platform = platform, suite = label,
            error = message, id = runId, path = path.toString())

    /**
     * Turns runner callbacks into events on the flow's channel, each tagged with the current
     * runId.
     */
    private class EventReporter(private val sink: ProducerScope<CheckEvent>, var runId: String, val title: String,
        val cancelCheck: () -> Boolean) : StepRecorder {
        override suspend fun onRun(id: String, platform: String, device: String) {
            // Later events carry the id the runner reported.
            runId = id
            sink.send(CheckEvent(type = "run", runId = runId, name = title, platform = platform, device = device))
        }

        override suspend fun onOutput(text: String) {
            sink.send(CheckEvent(type = "output", runId = runId, output = text))
        }

        override suspend fun onScreen(path: String, index: Int) {
            sink.send(CheckEvent(type = "screen", runId = runId, screenPath = path, screenIndex = index))
        }

        override suspend fun onSteps(steps: List<FlowStep>) {
            sink.send(CheckEvent(type = "steps", runId = runId, steps = steps))
        }

        override suspend fun onLog(text: String) {
            sink.send(CheckEvent(type = "output", runId = runId, screenPath = text))
        }

        override fun isEnabled(): Boolean = cancelCheck()
    }
}
