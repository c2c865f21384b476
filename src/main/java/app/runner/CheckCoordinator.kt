package app.runner

import com.altatix.findbugs.CheckEvent
import com.altatix.findbugs.hunt.HuntEntry
import com.altatix.findbugs.issue.BugIssue
import com.altatix.findbugs.issue.IssueReport
import com.altatix.findbugs.runner.RunnerProposal
import com.altatix.findbugs.suite.TestFlow
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import kotlin.time.Duration
import kotlin.time.Duration.Companion.minutes
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow

class CheckCoordinator(
    private val checkStore: TestRunner,
    private val evidenceSource: RunStore,
    private val checkStore2: IssueStore,
    private val client: RunClient,
    private val askTimeout: Duration = 5.minutes,
    signInHost: SignInHost? = null,
    val configSource: ConfigSource? = null,
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default),
    val backend: HuntStore? = null,
    private val agent: FactStore? = null,
) {

    private class PendingRun(
        val job: Job,
        val deferred: CompletableDeferred<CheckEvent>,
    )

    private val pendingRuns = ConcurrentHashMap<String, PendingRun>()

    private val sequence = AtomicLong(0L)

    private val linkedIds = ConcurrentHashMap<String, Set<String>>()

    private val pendingProposals = ConcurrentHashMap<String, Pair<RunnerProposal, CompletableDeferred<Boolean>>>()

    val clientSession: ClientSession = ClientSession(client)

    /**
     * Emitters never suspend: once 1024 events wait for a slow collector, the oldest are dropped
     * so the newest survive. With no collector at all, events are simply lost, since nothing is
     * replayed.
     */
    private val events = MutableSharedFlow<CheckEvent>(
        extraBufferCapacity = 1024,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )

    /**
     * Exposed as a read-only SharedFlow so callers can collect but not emit.
     */
    val sharedEvents: SharedFlow<CheckEvent>
        get() = events

    /** Forwards every event it receives onto [sharedEvents]; null without a sign-in host. */
    val signInRelay: SignInRelay? = signInHost?.let { SignInRelay(it, { event -> events.emit(event) }) }

    suspend fun listTestFlows(path: Path): List<TestFlow> = FlowLoader.attachEvidence(path, evidenceSource)

    suspend fun listBugIssues(path: Path): List<BugIssue> = checkStore2.getIssues(path)

    /** Record an issue, announce it, and log it as a reported hunt entry; return it. */
    suspend fun reportIssue(path: Path, report: IssueReport): BugIssue {
        // The issue is stored before it is announced, so listeners that react to the event can
        // already read it back.
        val issue = checkStore2.reportIssue(path, report)
        events.emit(CheckEvent("issue", finding = issue))
        val run = evidenceSource.loadRun(issue.run)
        // The run may no longer be on file; the hunt entry then carries a null check.
        emitHuntEntry(path, HuntEntry.Reported(run = issue.run, issue = issue.id, title = issue.title, check = run?.check), runId = findRunId(path))
        return issue
    }

    /** Read one finding; null when it isn't on file. */
    suspend fun findIssue(path: Path, id: String): BugIssue? = checkStore2.readIssue(path, id)

    /** Attach [fixes] to a finding, announce it and return it; null when the finding isn't on file. */
    suspend fun loadIssue(path: Path, id: String, fixes: List<String>): BugIssue? {
        val issue = checkStore2.attachFix(path, id, fixes) ?: return null
        events.emit(CheckEvent("issue", finding = issue))
        return issue
    }

    /** Remove a finding and announce it. No event when nothing was removed. */
    suspend fun dismiss(path: Path, id: String) {
        // Announces only removals that actually happened, so a repeated dismiss stays silent.
        if (!checkStore2.removeIssue(path, id)) return
        events.emit(CheckEvent("dismissed", detail = id))
    }

    private companion object {
        private val LONG_WAIT = 10.minutes
    }
}
