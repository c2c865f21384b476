package app.runner

import com.altatix.findbugs.CheckEvent
import com.altatix.findbugs.engine.TestRef
import java.nio.file.Path
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.withContext

/**
 * Collects the dispatcher's event flow for one run. If the flow ends, normally or by failure,
 * before a result was reported, the job is cancelled and a "stopped" event is published. The
 * job is then released and the channel closed in every case.
 */
internal class RunStream(
    private val checker: CheckCoordinator,
    private val path: Path,
    private val testRef: TestRef,
    private val device: String?,
    private val checks: List<String>,
    private val by: String,
    private val hasListeners: () -> Boolean,
    private val channel: Channel<CheckEvent>,
    private val result: CompletableDeferred<CheckEvent>,
) {
    /**
     * Cleanup always runs before a collection failure is rethrown, so the job, channel and session
     * are released either way.
     */
    suspend fun run(scope: CoroutineScope) {
        val runIdRef = Ref.ObjectRef<String?>()
        var failure: Throwable? = null
        // The hunt id is resolved only when "agent" drives the run; others pass null.
        val huntId = if (by == "agent") checker.findHuntId(path) else null
        val collector =
            EventHandler(
                activeRun = runIdRef,
                checkCoordinator = checker,
                scope = scope,
                deferred = result,
                path = path,
                testRef = testRef,
                checks = checks,
                by = by,
                huntId = huntId,
                channel = channel,
            )
        try {
            checker.dispatcher.runTest(path, testRef, device, hasListeners).collect(collector)
        } catch (t: Throwable) {
            failure = t
        }
        if (!result.isCompleted) {
            // NonCancellable lets the job cancellation finish even when this coroutine is already
            // being cancelled.
            runIdRef.element?.let { withContext(NonCancellable) { RunCanceller(checker, it).clearStarted(this) } }
            stop(runIdRef.element)
        }
        runIdRef.element?.let { checker.jobsById.remove(it) }
        // Closing happens after stop, so the "stopped" event is queued before the receiver sees
        // the closure.
        channel.close()
        checker.closeSession()
        failure?.let { throw it }
    }

    private fun stop(runId: String?) {
        val e = CheckEvent("stopped", runId, testRef.label)
        result.complete(e)
        // trySend does not suspend, and its result is ignored.
        channel.trySend(e)
        checker.events.tryEmit(e)
    }
}
