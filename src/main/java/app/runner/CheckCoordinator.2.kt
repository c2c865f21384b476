package app.runner

import com.altatix.findbugs.CheckEvent
import com.altatix.findbugs.engine.TestRef
import java.nio.file.Path
import kotlin.time.Duration
import kotlin.time.TimeSource
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withTimeoutOrNull

class CheckCoordinator(
    private val scope: CoroutineScope,
    private val checkStore: TestRunner2,
    private val config: SignInManager,
) {

    private companion object

    /**
     * Streams the check events of a run. The run is started in [scope] and its events are
     * forwarded in order. If [timeout] elapses once a run id is known, a `running` event for that
     * run is sent and the stream ends; the run itself is not cancelled.
     */
    fun streamChecks(
        workingDir: Path,
        ref: TestRef,
        runId: String?,
        timeout: Duration?,
        runner: String?,
        agent: String,
    ): Flow<CheckEvent> = channelFlow {
        // Producers never suspend on this buffer; if the consumer falls more than 1024 events
        // behind, the oldest events are dropped.
        val buffer = Channel<CheckEvent>(capacity = 1024, onBufferOverflow = BufferOverflow.DROP_OLDEST)
        val done = CompletableDeferred<CheckEvent>()

        // Evaluated on each call, so the run sees the subscriber count at that moment.
        val hasListeners = { (events as MutableSharedFlow<*>).subscriptionCount.value > 0 }
        val runners = candidateRunners(runner)

        // Start the run in the coordinator's scope, not bound to this subscriber.
        scope.launch {
            checkStore.streamCheckRun(
                agent = agent, workingDir = workingDir, ref = ref, requestedRunId = runId,
                hasListeners = hasListeners, done = done, out = buffer, runners = runners,
            )
        }

        // Timer is optional: no timeout = forward backend events directly to the caller.
        val deadline = timeout?.let { TimeSource.Monotonic.markNow() + it }
        var cachedRunId: String? = null

        while (true) {
            // elapsedNow() of a future mark is negative, so negating gives the time left: 5s
            // deadline, 2s elapsed, 3s remaining.
            val remaining = deadline?.elapsedNow()?.let { -it }
            // The deadline only ends the stream once a run id is known; before the first event, a
            // passed deadline falls through to an unbounded wait.
            if (remaining != null && remaining <= Duration.ZERO && cachedRunId != null) {
                send(CheckEvent("running", cachedRunId))
                return@channelFlow
            }
            // A null result means the wait timed out; the next pass re-checks the deadline.
            val result = if (remaining != null && remaining > Duration.ZERO) {
                withTimeoutOrNull(remaining) { buffer.receiveCatching() }
            } else {
                buffer.receiveCatching()
            }
            if (result != null) {
                // A closed buffer ends the stream.
                val event = result.getOrNull() ?: return@channelFlow
                // The run id is taken from the first event only.
                if (cachedRunId == null) cachedRunId = event.run
                send(event)
            }
        }
    }

    private suspend fun withEvidence(
        workingDir: Path,
        event: CheckEvent,
        runners: List<String>,
        runner: String,
        mode: String,
        ref: TestRef,
    ): CheckEvent {
        // Events without evidence are returned unchanged, with no IO.
        val ev = event.evidence ?: return event
        // Runs on the IO pool and can be cancelled by interrupting the blocking key lookup.
        val testKey = runInterruptible(Dispatchers.IO) { testKeyFor(workingDir, ref) }
        val files = (ref as? TestRef.Project)?.files ?: emptyList()
        val resolved = resolveEvidence(workingDir, ev, runners, runner, mode, files, testKey)
        return event.copy(evidence = resolved)
    }

    private class PendingRun(val job: Job, val deferred: CompletableDeferred<CheckEvent>)
}
