package app.runner

import com.altatix.findbugs.CheckEvent
import com.altatix.findbugs.hunt.HuntEntry
import com.altatix.findbugs.knowledge.Fact
import com.altatix.findbugs.knowledge.FactState
import com.altatix.findbugs.knowledge.KnownFact
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap
import kotlin.time.Duration
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableSharedFlow

class CheckCoordinator(
    private val checkStore: RunStore,
    runs: RunStore,
    private val myFlowRuns: (List<RunEntry>) -> List<RunEntry>,
    private val backend: HuntStore? = null,
    doctorBackend: DoctorStore? = null,
    private val agent: FactStore? = null,
    private val config: HostHome = HostHome(),
    dragons: List<Dragon> = listOf(ManualEvidenceDragon),
) {
    private val jobsById = ConcurrentHashMap<String, PendingRun>()
    /**
     * No replay, so late subscribers miss earlier events; emit suspends only once 128 events are
     * waiting on a slow subscriber.
     */
    private val events = MutableSharedFlow<CheckEvent>(replay = 0, extraBufferCapacity = 128)
    private val runStore: RunStore = runs

    private class PendingRun(val job: Job, val deferred: CompletableDeferred<CheckEvent>)

    /**
     * Submits [facts] to the fact store, emits a knowledge event and records a
     * hunt entry for every fact that is new or whose revision changed.
     * Returns the merged list from the store.
     */
    suspend fun refreshKnowledge(path: Path, facts: List<Fact>, checkName: String): List<KnownFact> {
        val factStore = agent ?: throw CheckException(503, "What the agent learns is not kept in this build.")
        /**
         * Snapshot revisions before submitting, so the loop below can tell new or changed facts
         * from ones the submit left untouched.
         */
        val before = factStore.listKnownFacts(path).associate { it.fact.key to it.fact.revision }
        val merged = factStore.submitFacts(path, facts, checkName)
        /**
         * Emitted once after every submit, even when no fact turned out new or changed.
         */
        events.emit(CheckEvent("knowledge"))
        for (k in merged) {
            val prior = before[k.fact.key]
            // A key missing from the snapshot counts as new and is recorded; a matching revision
            // means no change, so no hunt entry.
            if (prior != null && prior == k.fact.revision) continue
            val learned = HuntEntry.Learned(
                key = k.fact.key,
                kind = k.fact.kind,
                fact = k.fact.fact,
                revision = k.fact.revision,
                run = k.fact.run,
            )
            // Only the "agent" check gets a run id attached; other checks record their entries
            // with no run.
            val runId = if (checkName == "agent") {
                findRunId(path)
            } else {
                null
            }
            emitHuntEntry(path, learned, runId)
        }
        return merged
    }

    /**
     * Keys of the facts marked stale. Each is passed to the fact store to be
     * forgotten; returns the keys for which that succeeded and emits a
     * knowledge event when there are any.
     */
    suspend fun staleFactKeys(path: Path): List<String> {
        val factStore = agent ?: throw CheckException(503, "What the agent learns is not kept in this build.")
        val stale = factStore.listKnownFacts(path)
            .filter { it.state == FactState.STALE }
            .map { it.fact.key }
        // Keys the store refuses to forget are left out of the result; with no stale facts, no
        // event is emitted.
        val forgotten = stale.filter { factStore.forgetFact(path, it) }
        if (forgotten.isNotEmpty()) events.emit(CheckEvent("knowledge"))
        return forgotten
    }

    /**
     * Hands [factKey] to the fact store and emits a knowledge event when the
     * store reports a change. Returns false when no fact store is configured.
     */
    suspend fun confirmKnowledge(path: Path, factKey: String): Boolean {
        // Unlike the other fact methods, a missing fact store yields false here rather than a 503.
        val confirmed = agent?.forgetFact(path, factKey) ?: false
        if (confirmed) events.emit(CheckEvent("knowledge"))
        return confirmed
    }

    // ── Hunt record ────────────────────────────────────────────────────

    private fun requireHuntStore(): HuntStore =
        backend ?: throw CheckException(503, "Hunts are not recorded in this build.")

    // ── Cancel / await ─────────────────────────────────────────────────

    /** Cancel a running check. False if it isn't ours to cancel. */
    fun cancelCheck(runId: String): Boolean {
        // Only runs still tracked here can be cancelled; cancellation is cooperative and the job
        // may still be finishing when this returns.
        val job = jobsById[runId]?.job ?: return false
        job.cancel()
        return true
    }

    /**
     * Await a check's outcome — the currently-running test when [runId] is an
     * id we're still running, otherwise the stored result for that exact run.
     * A check still running after [timeout] reports a "running" event; returns
     * null when no stored run matches.
     */
    suspend fun awaitResult(runId: String, timeout: Duration): CheckEvent? {
        // Our own in-flight run: wait for it to finish.
        jobsById[runId]?.let { pending ->
            return withTimeoutOrNull(timeout) {
                // The timeout stops only this wait; the run keeps going and can be awaited again.
                pending.deferred.await()
            } ?: CheckEvent("running", runId)
        }
        // Otherwise look up the stored run.
        return runStore.loadRun(runId)?.let { r ->
            CheckEvent(
                type = "result",
                runId = runId,
                flow = r.flow,
                platform = r.platform,
                device = r.device,
                status = r.status,
                error = r.error,
                failures = r.failures,
                detail = r.pictures.lastOrNull(),
                pictures = r.pictures,
                run = r,
            )
        }
    }

    private companion object
}
