package app.runner

import com.altatix.findbugs.CheckEvent
import com.altatix.findbugs.check.Check
import com.altatix.findbugs.engine.TestRef
import com.altatix.findbugs.hunt.HuntEntry
import com.altatix.findbugs.runner.AppRunner
import com.altatix.findbugs.runner.RunnerProposal
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap
import kotlin.time.Duration
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

class CheckCoordinator(
    private val checkStore: TestRunner,
    private val evidenceSource: RunStore,
    private val checkStore2: IssueStore,
    private val engine: RunClient,
    private val askTimeout: Duration,
    settings: CheckSettings,
    private val configSource: ConfigSource,
    private val scope: CoroutineScope,
    private val runTracker: RunTracker,
    private val eventLog: EventLog,
) {
    private val events = MutableSharedFlow<CheckEvent>()
    private val jobsById = ConcurrentHashMap<String, PendingRun>()
    private val inFlight = ConcurrentHashMap<String, Set<String>>()
    // Open runner proposals awaiting the person's answer, keyed by proposal id. The asking coroutine
    // waits on the [CompletableDeferred]; [completeProposal] completes it with the answer.
    private val pendingProposals = ConcurrentHashMap<String, Pair<RunnerProposal, CompletableDeferred<Boolean>>>()
    private val runnerCatalog = RunnerCatalog(settings)
    private val reportWriter = ReportWriter()

    private class PendingRun(val job: Job, val deferred: CompletableDeferred<CheckEvent>)

    private companion object

    // Pauses the current run pending the person's answer to the runner [proposal], then reports the
    // outcome. The proposal reaches subscribers as a [CheckEvent] of kind `proposal`; a granted answer
    // runs [runBody], a declined or missing one stops the run with an error.
    private suspend fun proposeRunners(
        path: Path,
        proposal: RunnerProposal,
        runBody: suspend () -> List<AppRunner>,
    ): List<AppRunner> {
        val answer = CompletableDeferred<Boolean>()
        // Register the proposal before emitting it, so an answer that arrives as soon as the event
        // is seen already finds its entry.
        pendingProposals[proposal.id] = proposal to answer
        events.emit(CheckEvent(kind = "proposal", proposal = proposal))
        try {
            val granted = coroutineScope {
                val awaiter = launch { answer.await() }
                // Null here means the timeout passed with no answer, which becomes "no answer" and
                // a 408.
                val result = withTimeoutOrNull(askTimeout) { answer.await() }
                // coroutineScope waits for its children, so without this cancel an answer that
                // never comes would keep the awaiter, and this call, waiting forever.
                awaiter.cancel()
                result
            }
            val answerText = when (granted) {
                true -> "yes"
                false -> "no"
                null -> "no answer"
            }
            // Record the ask before acting on the answer, so declined and unanswered proposals are
            // logged too.
            emitHuntEntry(path, HuntEntry.Asked(rule = "runner", question = proposal.runner.name, answer = answerText), findRunId(path))
            when (granted) {
                false -> throw CheckException(403, "The person chose not to start `${proposal.runner.name}`. Go on without it, or say what you could not test.")
                null -> throw CheckException(408, "Nobody answered the request to start `${proposal.runner.name}`. Say that it is needed and stop, or go on without it.")
                true -> Unit
            }
            return runBody()
        } finally {
            // Removing the entry makes any later completeProposal for this id return false.
            pendingProposals.remove(proposal.id)
            // tryEmit does not suspend, so it still runs when the run was cancelled, where a
            // suspending emit would throw.
            events.tryEmit(CheckEvent(kind = "answered", proposalId = proposal.id))
        }
    }

    // Resolves the person's answer to an open runner proposal.
    fun completeProposal(proposalId: String, granted: Boolean): Boolean =
        pendingProposals[proposalId]?.second?.complete(granted) == true

    private fun testKeyFor(path: Path, ref: TestRef): String = ProjectFingerprint.fingerprint(path, ref)

    private fun checkIdText(check: Check): CharSequence = check.id

    /**
     * A null set counts as empty and the input is not changed, e.g. ("b", {"a"}) gives {"a", "b"}.
     */
    private fun withElement(element: String, key: String, set: Set<String>?): Set<String> {
        val existing = set ?: emptySet()
        return existing + element
    }

    private fun applySetFunction(function: (Any, Any) -> Set<*>, first: Any, second: Any): Set<*> = function(first, second)

    private fun pathKey(path: Path): String = CanonicalPaths.canonicalPath(path)
}
