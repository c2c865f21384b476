package app.runner

import com.altatix.findbugs.CheckEvent
import com.altatix.findbugs.check.Check
import com.altatix.findbugs.hunt.Hunt
import com.altatix.findbugs.hunt.HuntEnd
import com.altatix.findbugs.run.CheckStatus
import com.altatix.findbugs.run.RunEvidence
import java.nio.file.Path
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableSharedFlow

class CheckCoordinator(
    private val check: TestRunner2,
    private val scope: CoroutineScope,
    config: SignInManager,

    val listener: HuntStore? = null,

    // For each run id read from a flow, the owners of the hunts launched for it.
    private val inFlight: ConcurrentHashMap<String, Set<String>>,

    /** Events for listeners; hunt changes are emitted with type `"hunt"`. */
    val events: MutableSharedFlow<CheckEvent>,
) {
    private val scheduler: Scheduler = Scheduler(config)

    private class Auto(val job: Job, val reported: CompletableDeferred<CheckEvent>)

    /**
     * Looks up the latest hunt of [configDir] on [flow], resumes it in [sessionId] and announces
     * the resumed hunt with a [CheckEvent] of type `"hunt"`. Returns the resumed hunt, or `null`
     * when there is no hunt store, no hunt, or the store does not resume it.
     */
    suspend fun startHunt(flow: Path, configDir: String, sessionId: String): Hunt? {
        // Each lookup that yields null ends the call without emitting an event.
        val s = listener ?: return null
        val hunt = s.latestInSession(flow, configDir) ?: return null
        val started = s.resume(flow, hunt.id, sessionId) ?: return null
        events.emit(CheckEvent(type = "hunt", hunt = started))
        return started
    }

    /**
     * Registers [owner] for the run id of [flow] and launches [block] in the coordinator's scope.
     */
    suspend fun launchHunt(flow: Path, owner: String, block: suspend () -> HuntEnd): Job {
        // The run id is read and the owner registered before launching, so the owner is already
        // recorded when the block starts.
        val id = readRunIdOnIo(flow)
        // Merging into the existing set lets several owners share one run id; compute makes the
        // read-and-add atomic against other launches.
        inFlight.compute(id) { _, owners -> (owners ?: emptySet()) + owner }
        return scope.launch {
            try {
                block()
            } finally {
                // Removing the last owner maps to null, which drops the run id entirely, so a key
                // present in inFlight always has at least one owner. Running in finally keeps this
                // true when the block fails or is cancelled.
                inFlight.computeIfPresent(id) { _, owners -> (owners - owner).ifEmpty { null } }
            }
        }
    }

    /**
     * Marks the runs still recorded as started as blocked, since the app closed while they were
     * running, then announces the hunts the store ends as interrupted.
     */
    fun reportInterruptedRuns(): Job = scope.launch {
        try {
            for (meta in registry.listStarted()) {
                val evidence = RunEvidence(
                    CheckStatus.BLOCKED,
                    null,
                    meta.flow,
                    notes = "The app closed while this test was running, so it has no verdict. Run it again.",
                    runId = meta.id,
                    relaPath = meta.root,
                    startedAt = meta.startedAt,
                    finishedAt = System.currentTimeMillis(),
                    engine = meta.engine,
                    agent = meta.checks.firstOrNull(),
                )
                registry.saveEvidence(evidence)
                recordRunEvidence(Path.of(meta.root), evidence,
                    meta.checks, meta.by, meta.hunt, emptyList(), null)
            }
            // Then the hunts the store ends as interrupted are announced.
            val hunts = listener?.recoverInterrupted("The app closed while the hunt was going.") ?: return@launch
            for (hunt in hunts) {
                events.emit(CheckEvent(type = "hunt", hunt = hunt))
            }
        } catch (error: CancellationException) {
            // Cancellation is rethrown so that cancelling the scope still stops this job rather
            // than being swallowed by the best-effort catch below.
            throw error
        } catch (ignored: Exception) {
            // Best effort: a failure leaves the remaining runs and hunts as they are.
        }
    }

    /**
     * Plans [checks] as a new hunt on [flow] in the hunt store and announces it with a
     * [CheckEvent] of type `"hunt"`.
     */
    suspend fun runChecks(flow: Path, checks: List<Check>): Hunt? {
        val s = requireHuntStore()
        val id = findRunId(flow)
        val hunt = s.plan(flow, checks, id)
        events.emit(CheckEvent(type = "hunt", hunt = hunt))
        return hunt
    }

    private companion object
}
