package app

import com.altatix.findbugs.CheckEvent
import com.altatix.findbugs.engine.Engine
import com.altatix.findbugs.hunt.Hunt
import com.altatix.findbugs.hunt.HuntEntry
import com.altatix.findbugs.run.RunEvidence
import java.nio.file.Path
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableSharedFlow

class CheckService(
    private val checkStore: TestRunner2,
    private val evidenceSource: RunStore,
    private val engine: RunClient,
    private val backend: HuntStore?,
    private val events: MutableSharedFlow<CheckEvent>,
    private val config: SignInManager,
) {
    private companion object

    /** A running job together with the deferred that receives its event. */
    private class PendingRun(
        val job: Job,
        val deferred: CompletableDeferred<CheckEvent>,
    )

    /**
     * Attributes a run's evidence to the first check it exercised (taken from the hunt's lines for the
     * run's flow when [checksRun] is empty), saves the corrected evidence, and records the run as an
     * entry on the hunt.
     */
    private suspend fun resolveEvidence(
        path: Path,
        evidence: RunEvidence,
        checksRun: List<String>,
        actor: String,
        huntId: String?,
        targetCheckIds: List<String>,
        label: String?,
    ): RunEvidence {
        // Prefer the hunt the run was committed to, falling back to the current hunt.
        val pod = backend
        val hunt = if (pod != null) {
            // A huntId that fails to load falls back to the current hunt.
            huntId?.let { pod.loadHunt(path, it) } ?: pod.currentHunt(path)
        } else {
            null
        }
        /**
         * The hunt's lines are consulted only when checksRun is empty; with no hunt, checks stays
         * empty.
         */
        val checks = checksRun.ifEmpty {
            (hunt?.linesFor(evidence.flow, targetCheckIds) ?: emptyList()).map { it.id }
        }
        val checkId = checks.firstOrNull()
        /**
         * With no check found, or one already matching, the evidence is returned unchanged and
         * nothing is saved.
         */
        val resolved = if (checkId == null || evidence.check == checkId) {
            evidence
        } else {
            evidence.copy(check = checkId).also {
                // Evidence without an id is returned corrected but its attribution is not saved.
                if (it.id != null) evidenceSource.saveAttribution(it)
            }
        }

        // Only agent runs are recorded when no check was exercised.
        if (actor != "agent" && checks.isEmpty()) return resolved

        // The level from the hunt's own checks; the engine's level is the fallback.
        val checkLevel = checks.firstNotNullOfOrNull { hunt?.check(it)?.level }
            ?: (resolved.engine ?: Engine.MAESTRO).level

        /**
         * runId is kept only when the run can still be loaded. extraChecks lists every check only
         * when more than one ran, e.g. ["a", "b"] gives checkId "a" and extraChecks ["a", "b"].
         */
        emitEntry(
            path,
            HuntEntry.Ran(
                runId = resolved.id?.takeIf { evidenceSource.loadRun(it) != null },
                flow = resolved.flow,
                engine = resolved.engine,
                level = checkLevel,
                checkId = checkId,
                status = resolved.status,
                error = resolved.error,
                failures = resolved.failures,
                actor = actor,
                at = resolved.startedAt,
                extraChecks = if (checks.size > 1) checks else emptyList(),
                label = label,
            ),
            huntId,
        )
        return resolved
    }

    /** Record a hunt entry and broadcast the resulting hunt, if the backend is wired. A failed record is ignored. */
    private suspend fun emitEntry(path: Path, entry: HuntEntry, huntId: String?) {
        val pod = backend ?: return
        val hunt = try {
            pod.record(path, entry, huntId)
        } catch (e: CancellationException) {
            // Cancellation must propagate out of the coroutine, so it is rethrown before the
            // generic catch can swallow it.
            throw e
        } catch (e: Exception) {
            // A failed record drops the entry and no hunt event is emitted.
            return
        }
        events.emit(CheckEvent("hunt", hunt = hunt))
    }

    /**
     * Opens the flow's hunt through the backend and broadcasts it.
     * Returns null when the backend isn't wired or no hunt was opened.
     */
    suspend fun openHunt(path: Path, flow: String, description: String): Hunt? {
        val hunt = backend?.startHunt(path, flow, description) ?: return null
        events.emit(CheckEvent("hunt", hunt = hunt))
        return hunt
    }
}
