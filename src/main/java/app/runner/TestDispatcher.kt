/*
 * Runs one test as a cold flow of events: collecting it opens a notifier task, picks a runner, and
 * hands that runner an EventReporter that sends "run", "output", "screen" and "steps" events into
 * the same channel. The flow then ends with one "result" event, built from the runner's evidence
 * or from a BLOCKED evidence when the run throws. The reporter's run id can change while the test
 * runs, so the events sent before and after its record call may carry different ids.
 */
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
class TestDispatcher(private val runners: List<TestRunner>, private val notifier: Notifier) {
    /**
     * Builds the runner order: the Playwright backend first when checks are given, then the
     * Maestro backend, then the engine when given. The Maestro backend uses
     * DeviceLister::listDevices when no device source is passed.
     */
    constructor(maestro: MaestroRunner, notifier: Notifier, checks: PlaywrightChecks? = null,
        engine: ProjectEngine? = null, devices: (suspend () -> List<TestDevice>)? = null,
    ) : this(listOfNotNull(checks?.let(::PlaywrightBackend), MaestroBackend(maestro, devices ?: DeviceLister::listDevices), engine), notifier)

    fun runTest(path: Path, ref: TestRef, device: String?,
        hasListeners: () -> Boolean): Flow<CheckEvent> = channelFlow {
        val label: String = ref.label
        // Only the part after the last slash is shown, so "flows/login.yaml" gives "Test ·
        // login.yaml".
        val task: AppTask = notifier.begin(Work(kind = "test-run", name = "Test · ${label.substringAfterLast('/')}",
            tool = path.toString(), link = Link.create()))
        // Random id until a runner's record supplies its own.
        val reporter = EventReporter(sink = this, runId = UUID.randomUUID().toString(), title = label,
            hasListeners = hasListeners)

        try {
            // first runner with canRun: list order decides which one runs it.
            val runner: TestRunner = runners.firstOrNull { it.canRun(ref) }
                ?: throw IllegalArgumentException("Nothing here runs `$label`: a test is a " +
                        "Playwright spec (.pw.ts), a Maestro flow (.yaml) or a test file of the project.")
            val evidence: RunEvidence = runner.runTest(path, ref, device, reporter)
            // Only BLOCKED fails the task. A test that ran and failed still marks the task done,
            // with a failure message.
            if (evidence.status == CheckStatus.BLOCKED) task.fail(evidence.error ?: "The test could not run.")
            else task.done(if (evidence.status == CheckStatus.PASSED) "Passed." else "The test reported a failure.")
            // A runner that set no id falls back to the reporter's, which record may have replaced
            // with the runner's own.
            send(buildEvent(evidence.copy(id = evidence.id ?: reporter.runId), label))
        } catch (e: CancellationException) {
            // Rethrown so that cancelling the collector is not turned into a BLOCKED result, which
            // the general Exception branch below would otherwise do.
            throw e
        } catch (e: IllegalArgumentException) {
            // This branch also receives the "Nothing here runs" error, and its message is sent as
            // it is.
            val message: String = e.message ?: "The test could not run."
            task.fail(message)
            // If the runner called record before failing, the id sent here is the runner's own.
            send(buildEvent(blocked(device, label, path, reporter.runId, message), label))
        } catch (e: Exception) {
            // Any other error becomes a message through ErrorFactory, with the default text as
            // fallback.
            val message: String = ErrorFactory.messageOf(e, "The test could not run.")
            task.fail(message)
            send(buildEvent(blocked(device, label, path, reporter.runId, message), label))
        } finally {
            // Runs on every path, after done or fail, and also on cancellation.
            task.finish()
        }
    }

    /**
     * The final "result" event uses the last picture as picture, which is null when there are
     * no pictures.
     */
    private fun buildEvent(evidence: RunEvidence, label: String): CheckEvent = CheckEvent(
        type = "result",
        run = evidence.id,
        flow = label,
        platform = evidence.platform,
        device = evidence.device,
        status = evidence.status,
        error = evidence.error,
        failures = evidence.failures,
        picture = evidence.pictures.lastOrNull(),
        pictures = evidence.pictures,
        evidence = evidence,
    )

    private fun blocked(device: String?, label: String, path: Path, runId: String, message: String): RunEvidence =
        RunEvidence(status = CheckStatus.BLOCKED, device = device, flow = label,
            error = message, id = runId, root = CanonicalPaths.canonicalPath(path))

    private class EventReporter(private val sink: ProducerScope<CheckEvent>, var runId: String, val title: String,
        val hasListeners: () -> Boolean) : StepRecorder {
        override suspend fun record(id: String, platform: String, device: String?) {
            // The id is replaced before sending, so this "run" event and every later event carry
            // the runner's id.
            runId = id
            sink.send(CheckEvent(type = "run", run = runId, flow = title, platform = platform, device = device))
        }

        override suspend fun recordMessage(text: String) {
            sink.send(CheckEvent(type = "output", run = runId, text = text))
        }

        override suspend fun recordScreen(path: String, index: Int) {
            sink.send(CheckEvent(type = "screen", run = runId, picture = path, frame = index))
        }

        override suspend fun recordSteps(steps: List<FlowStep>) {
            sink.send(CheckEvent(type = "steps", run = runId, steps = steps))
        }

        // Sends the same kind of "output" event as recordMessage.
        override suspend fun recordNote(text: String) {
            sink.send(CheckEvent(type = "output", run = runId, text = text))
        }

        // The callback is checked again on each call, so the answer can change during a run.
        override fun isEnabled(): Boolean = hasListeners()
    }
}
