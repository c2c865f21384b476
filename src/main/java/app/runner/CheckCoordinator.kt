package app.runner

import com.altatix.client.request.RunConfigurationRequest
import com.altatix.client.request.RunLaunch
import com.altatix.findbugs.CheckEvent
import com.altatix.findbugs.HuntScope
import com.altatix.findbugs.Lens
import com.altatix.findbugs.OwnSkill
import com.altatix.findbugs.WebEngine
import com.altatix.findbugs.check.Check
import com.altatix.findbugs.check.CheckState
import com.altatix.findbugs.engine.Engine
import com.altatix.findbugs.engine.TestRef
import com.altatix.findbugs.hunt.Hunt
import com.altatix.findbugs.hunt.HuntEnd
import com.altatix.findbugs.hunt.HuntEntry
import com.altatix.findbugs.hunt.HuntSummary
import com.altatix.findbugs.issue.BugIssue
import com.altatix.findbugs.issue.IssueReport
import com.altatix.findbugs.knowledge.Fact
import com.altatix.findbugs.knowledge.FactState
import com.altatix.findbugs.knowledge.KnownFact
import com.altatix.findbugs.run.CheckStatus
import com.altatix.findbugs.run.RunEvidence
import com.altatix.findbugs.runner.AppRunner
import com.altatix.findbugs.runner.RunnerDraft
import com.altatix.findbugs.runner.RunnerProposal
import com.altatix.findbugs.suite.TestFlow
import java.nio.file.Path
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import kotlin.time.Duration
import kotlin.time.Duration.Companion.minutes
import kotlin.time.TimeSource
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withTimeoutOrNull

class CheckCoordinator(
    internal val dispatcher: TestDispatcher,
    internal val runStore: RunStore,
    private val issueStore: IssueStore,
    internal val client: RunClient,
    private val askTimeout: Duration = 5.minutes,
    signInHost: SignInHost? = null,
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default),
    val huntStore: HuntStore? = null,
    private val factStore: FactStore? = null,
) {

    /** A run that is under way together with the event it will finish with. */
    internal class PendingRun(
        val job: Job,
        val deferred: CompletableDeferred<CheckEvent>,
    )

    internal val jobsById = ConcurrentHashMap<String, PendingRun>()

    private val lastPrune = AtomicLong(0L)

    // For each folder's key, the ids of the hunts launched in it.
    internal val inFlight = ConcurrentHashMap<String, Set<String>>()

    // Open runner proposals awaiting the person's answer, keyed by proposal id. The asking coroutine
    // waits on the [CompletableDeferred]; [completeProposal] completes it with the answer.
    private val pendingProposals = ConcurrentHashMap<String, Pair<RunnerProposal, CompletableDeferred<Boolean>>>()

    private val runnerResolver = RunnerResolver(client)

    /**
     * Emitters never suspend: once 1024 events wait for a slow collector, the oldest are dropped
     * so the newest survive. With no collector at all, events are simply lost, since nothing is
     * replayed.
     */
    internal val events = MutableSharedFlow<CheckEvent>(
        extraBufferCapacity = 1024,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )

    /**
     * Exposed as a read-only SharedFlow so callers can collect but not emit.
     */
    val sharedEvents: SharedFlow<CheckEvent>
        get() = events

    /** Forwards every event it receives onto [sharedEvents]; null without a sign-in host. */
    val signInManager: SignInManager? = signInHost?.let { SignInManager(it, { event -> events.emit(event) }) }

    suspend fun listTestFlows(path: Path): List<TestFlow> = FlowLoader.attachEvidence(path, runStore)

    suspend fun listBugIssues(path: Path): List<BugIssue> = issueStore.issues(path)

    /** Record an issue, announce it, and log it as a reported hunt entry; return it. */
    suspend fun reportIssue(path: Path, report: IssueReport): BugIssue {
        // The issue is stored before it is announced, so listeners that react to the event can
        // already read it back.
        val issue = issueStore.reportIssue(path, report)
        events.emit(CheckEvent("issue", issue = issue))
        val run = runStore.loadRun(issue.run)
        // The run may no longer be on file; the hunt entry then carries a null check.
        emitHuntEntry(path, HuntEntry.Reported(run = issue.run, issue = issue.id, title = issue.title, check = run?.check), findHuntId(path))
        return issue
    }

    /** Read one finding; null when it isn't on file. */
    suspend fun findIssue(path: Path, id: String): BugIssue? = issueStore.issue(path, id)

    /** Attach [fixes] to a finding, announce it and return it; null when the finding isn't on file. */
    suspend fun attachFix(path: Path, id: String, fixes: List<String>): BugIssue? {
        val issue = issueStore.attachFix(path, id, fixes) ?: return null
        events.emit(CheckEvent("issue", issue = issue))
        return issue
    }

    /** Remove a finding and announce it. No event when nothing was removed. */
    suspend fun dismiss(path: Path, id: String) {
        // Announces only removals that actually happened, so a repeated dismiss stays silent.
        if (!issueStore.deleteIssue(path, id)) return
        events.emit(CheckEvent("dismissed", id = id))
    }

    /**
     * Streams the check events of a run. The run is started in [scope] and its events are
     * forwarded in order. If [timeout] elapses once a run id is known, a `running` event for that
     * run is sent and the stream ends; the run itself is not cancelled.
     */
    fun streamChecks(
        workingDir: Path,
        ref: TestRef,
        device: String?,
        timeout: Duration?,
        checks: String?,
        by: String,
    ): Flow<CheckEvent> = channelFlow {
        pruneIdleRuns()
        // Producers never suspend on this buffer; if the consumer falls more than 1024 events
        // behind, the oldest events are dropped.
        val buffer = Channel<CheckEvent>(capacity = 1024, onBufferOverflow = BufferOverflow.DROP_OLDEST)
        val done = CompletableDeferred<CheckEvent>()

        // Evaluated on each call, so the run sees the subscriber count at that moment.
        val hasListeners = { events.subscriptionCount.value > 0 }
        val checkIds = splitCheckList(checks)

        // Start the run in the coordinator's scope, not bound to this subscriber.
        scope.launch {
            streamCheckRun(
                by = by, workingDir = workingDir, ref = ref, device = device,
                hasListeners = hasListeners, done = done, out = buffer, checks = checkIds,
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
                withTimeoutOrNull(remaining) { ReceiveEvent(buffer).run(this) }
            } else {
                ReceiveEvent(buffer).run(this)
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

    // Runs one check on [device] and feeds its events to [out]; the run's job is this call's scope.
    private suspend fun streamCheckRun(
        by: String,
        workingDir: Path,
        ref: TestRef,
        device: String?,
        hasListeners: () -> Boolean,
        done: CompletableDeferred<CheckEvent>,
        out: Channel<CheckEvent>,
        checks: List<String>,
    ) = coroutineScope {
        RunStream(this@CheckCoordinator, workingDir, ref, device, checks, by, hasListeners, out, done).run(this)
    }

    internal suspend fun withEvidence(
        workingDir: Path,
        event: CheckEvent,
        checks: List<String>,
        by: String,
        huntId: String?,
        ref: TestRef,
    ): CheckEvent {
        // Events without evidence are returned unchanged, with no IO.
        val ev = event.evidence ?: return event
        // Runs on the IO pool and can be cancelled by interrupting the blocking key lookup.
        val testHash = runInterruptible(Dispatchers.IO) { testHashFor(workingDir, ref) }
        val files = (ref as? TestRef.Project)?.files ?: emptyList()
        val resolved = resolveEvidence(workingDir, ev, checks, by, huntId, files, testHash)
        return event.copy(evidence = resolved)
    }

    /**
     * Looks up the latest hunt of [lastSession] on [path], resumes it in [session] and announces
     * the resumed hunt with a [CheckEvent] of type `"hunt"`. Returns the resumed hunt, or `null`
     * when there is no hunt store, no hunt, or the store does not resume it.
     */
    suspend fun resumeHunt(path: Path, lastSession: String, session: String): Hunt? {
        // Each lookup that yields null ends the call without emitting an event.
        val store = huntStore ?: return null
        val hunt = store.latestInSession(path, lastSession) ?: return null
        val started = store.resume(path, hunt.id, session) ?: return null
        events.emit(CheckEvent(type = "hunt", hunt = started))
        return started
    }

    /**
     * Registers [huntId] for the key of [path] and launches [block] in the coordinator's scope.
     */
    suspend fun launchHunt(path: Path, huntId: String, block: suspend () -> HuntEnd): Job {
        // The key is read and the hunt registered before launching, so the hunt is already
        // recorded when the block starts.
        val key = pathKeyOnIo(path)
        // Merging into the existing set lets several hunts share one key; compute makes the
        // read-and-add atomic against other launches.
        inFlight.compute(key) { _, huntIds -> withElement(huntId, huntIds) }
        return scope.launch { HuntFinisher(this@CheckCoordinator, block, key = key, huntId = huntId, path = path).run(this) }
    }

    /**
     * Marks the runs still recorded as started as blocked, since the app closed while they were
     * running, then announces the hunts the store ends as interrupted.
     */
    fun reportInterruptedRuns(): Job = scope.launch {
        try {
            for (meta in runStore.listStartedRuns()) {
                val evidence = RunEvidence(
                    CheckStatus.BLOCKED,
                    null,
                    meta.flow,
                    error = "The app closed while this test was running, so it has no verdict. Run it again.",
                    id = meta.id,
                    root = meta.root,
                    startedAt = meta.startedAt,
                    endedAt = System.currentTimeMillis(),
                    engine = meta.engine,
                    check = meta.checks.firstOrNull(),
                )
                runStore.writeEvidence(evidence)
                resolveEvidence(Path.of(meta.root), evidence,
                    meta.checks, meta.by, meta.hunt, emptyList(), null)
            }
            // Then the hunts the store ends as interrupted are announced.
            val hunts = huntStore?.recoverInterrupted("The app closed while the hunt was going.") ?: return@launch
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
     * Plans [checks] as a new hunt on [path] in the hunt store and announces it with a
     * [CheckEvent] of type `"hunt"`.
     */
    suspend fun planChecks(path: Path, checks: List<Check>): Hunt? {
        val store = requireHuntStore()
        val huntId = findHuntId(path)
        val hunt = store.plan(path, checks, huntId)
        events.emit(CheckEvent(type = "hunt", hunt = hunt))
        return hunt
    }

    suspend fun skipCheck(project: Path, check: String?, why: String?): Hunt {
        val store = requireHuntStore()
        val huntId = findHuntId(project)
        val hunt = store.skip(project, check, why, huntId)
        events.emit(CheckEvent("hunt", hunt = hunt))
        return hunt
    }

    /**
     * With no hunt store these lookups return null rather than throwing.
     */
    suspend fun loadLatestHunt(project: Path): Hunt? = huntStore?.currentHunt(project)
    suspend fun loadHuntById(project: Path, huntId: String): Hunt? = huntStore?.loadHunt(project, huntId)
    suspend fun loadHuntBySession(project: Path, session: String): Hunt? = huntStore?.latestInSession(project, session)

    /**
     * The hunt whose plan backs a `--check <id>` run. Prefers the single hunt recorded as in flight
     * for the project, and falls back to the latest hunt when there is no such id or no such hunt.
     */
    suspend fun findHuntForRun(project: Path): Hunt? {
        val store = huntStore ?: return null
        // Without a single in-flight hunt, the latest hunt backs the run.
        val huntId = findHuntId(project) ?: return store.currentHunt(project)
        return store.loadHunt(project, huntId) ?: store.currentHunt(project)
    }

    /**
     * Splits a `--check` value into distinct ids and makes sure each one names a line of the current
     * plan; throws a 404 naming the ids (no plan yet) or the unknown ids and the plan's lines.
     */
    suspend fun requireCheckLines(project: Path, raw: String?): List<String> {
        val ids = splitCheckList(raw)
        // With no ids there is nothing to check, so the plan is never loaded and no 404 is raised.
        if (ids.isEmpty()) return ids
        val plan = findHuntForRun(project)?.plan.orEmpty()
        // Unknown ids keep the order they were given in, which is the order the message lists
        // them.
        val unknown = ids.filter { id -> plan.none { it.id == id } }
        if (unknown.isEmpty()) return ids
        val detail = if (plan.isEmpty()) {
            "There is no plan yet, so `--check ${ids.joinToString(",")}` names no line. Record the plan with `plan` first."
        } else {
            "The plan has no line ${unknown.joinToString(", ")}. Its lines are " +
                plan.joinToString(", ") { checkIdText(it) } + "."
        }
        throw CheckException(404, detail)
    }

    // The hunt id recorded for the project's key, if exactly one is in flight.
    internal suspend fun findHuntId(project: Path): String? {
        val key = pathKeyOnIo(project)
        val huntIds = inFlight[key]
        // singleOrNull yields null both when no hunt id is recorded and when several are, so an
        // ambiguous key counts as having no hunt id.
        return huntIds?.singleOrNull()
    }

    internal suspend fun pathKeyOnIo(project: Path): String {
        // runInterruptible moves the blocking key lookup onto the IO pool and lets cancelling the
        // caller interrupt it.
        return runInterruptible(Dispatchers.IO) { pathKey(project) }
    }

    private fun splitCheckList(value: String?): List<String> {
        // Null, blank or comma-only input gives an empty list; " a, b,,a " gives ["a", "b"],
        // keeping first-seen order.
        return (value ?: "").split(',').map { it.trim() }.filter { it.isNotEmpty() }.distinct()
    }

    internal fun engineFor(ref: TestRef): Engine = when (ref) {
        is TestRef.Saved -> when {
            TestRef.isPlaywrightSpec(ref.path) -> Engine.PLAYWRIGHT
            TestRef.isYamlSpec(ref.path) -> Engine.MAESTRO
            else -> Engine.PROJECT
        }
        is TestRef.Draft -> if (ref.label.endsWith(".pw.ts")) Engine.PLAYWRIGHT else Engine.MAESTRO
        else -> Engine.PROJECT
    }

    /**
     * A missing store gives an empty list, the same as a project with nothing recorded.
     */
    suspend fun loadSummaries(project: Path): List<HuntSummary> = huntStore?.listHunts(project).orEmpty()
    suspend fun knownFacts(project: Path): List<KnownFact> = factStore?.listKnownFacts(project).orEmpty()

    /**
     * Submits [facts] to the fact store, emits a knowledge event and records a
     * hunt entry for every fact that is new or whose revision changed.
     * Returns the merged list from the store.
     */
    suspend fun refreshKnowledge(path: Path, facts: List<Fact>, source: String): List<KnownFact> {
        val store = factStore ?: throw CheckException(503, "What the agent learns is not kept in this build.")
        /**
         * Snapshot revisions before submitting, so the loop below can tell new or changed facts
         * from ones the submit left untouched.
         */
        val before = store.listKnownFacts(path).associate { it.fact.key to it.fact.revision }
        val merged = store.submitFacts(path, facts, source)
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
            // Only facts from the "agent" source get a hunt id attached; other sources record
            // their entries with no hunt.
            val huntId = if (source == "agent") {
                findHuntId(path)
            } else {
                null
            }
            emitHuntEntry(path, learned, huntId)
        }
        return merged
    }

    /**
     * Keys of the facts marked stale. Each is passed to the fact store to be
     * forgotten; returns the keys for which that succeeded and emits a
     * knowledge event when there are any.
     */
    suspend fun forgetStaleFacts(path: Path): List<String> {
        val store = factStore ?: throw CheckException(503, "What the agent learns is not kept in this build.")
        val stale = store.listKnownFacts(path)
            .filter { it.state == FactState.STALE }
            .map { it.fact.key }
        // Keys the store refuses to forget are left out of the result; with no stale facts, no
        // event is emitted.
        val forgotten = stale.filter { store.forgetFact(path, it) }
        if (forgotten.isNotEmpty()) events.emit(CheckEvent("knowledge"))
        return forgotten
    }

    /**
     * Hands [factKey] to the fact store and emits a knowledge event when the
     * store reports a change. Returns false when no fact store is configured.
     */
    suspend fun forgetKnowledge(path: Path, factKey: String): Boolean {
        // Unlike the other fact methods, a missing fact store yields false here rather than a 503.
        val forgotten = factStore?.forgetFact(path, factKey) ?: false
        if (forgotten) events.emit(CheckEvent("knowledge"))
        return forgotten
    }

    // ── Hunt record ────────────────────────────────────────────────────

    private fun requireHuntStore(): HuntStore =
        huntStore ?: throw CheckException(503, "Hunts are not recorded in this build.")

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
                EventAwaiter(pending).awaitEvent(this)
            } ?: CheckEvent("running", runId)
        }
        // Otherwise look up the stored run.
        return runStore.loadRun(runId)?.let { r ->
            CheckEvent(
                type = "result",
                run = runId,
                flow = r.flow,
                platform = r.platform,
                device = r.device,
                status = r.status,
                error = r.error,
                failures = r.failures,
                picture = r.pictures.lastOrNull(),
                pictures = r.pictures,
                evidence = r,
            )
        }
    }

    /**
     * Prunes the runner registry against the current run ids.
     * Fires at most once per [PRUNE_INTERVAL] across concurrent callers; failures other than cancellation are ignored.
     */
    private fun pruneIdleRuns() {
        val now  = System.currentTimeMillis()
        val last = lastPrune.get()
        if (now - last < PRUNE_INTERVAL.inWholeMilliseconds) return
        /**
         * Only the caller whose compare-and-set wins launches a prune, so concurrent callers past
         * the threshold start at most one.
         */
        if (!lastPrune.compareAndSet(last, now)) return
        scope.launch {
            try {
                runStore.pruneRuns(issueStore.citedRuns())
            } catch (e: CancellationException) {
                // Cancellation is rethrown so the scope can still cancel this job; only other
                // failures are swallowed.
                throw e
            } catch (e: Exception) {
                // pruning is best effort
            }
        }
    }

    /** Runner proposals currently awaiting approval. */
    fun listProposals(): List<RunnerProposal> = pendingProposals.values.map { it.first }

    /**
     * Resolves the named runner; if it is stopped, proposes starting it and returns the outcome
     * of that proposal.
     */
    suspend fun ensureRunning(checkoutPath: Path, name: String): List<AppRunner> {
        val resolved = runnerResolver.resolveRunner(checkoutPath, name)
        // Only a stopped runner leads to a proposal; any other state is returned as resolved.
        if (resolved.state != "stopped") return listOf(resolved)
        val id = UUID.randomUUID().toString()
        val proposal = RunnerProposal(id, resolved)
        return proposeRunner(checkoutPath, proposal) {
            runnerResolver.startRunners(checkoutPath, resolved.id)
        }
    }

    /**
     * Proposes a runner from [draft] when none with its name exists yet; otherwise ensures the
     * existing one is running.
     */
    suspend fun createRunner(checkoutPath: Path, draft: RunnerDraft): List<AppRunner> {
        val name = draft.name.trim()
        val command = draft.command.trim()
        // Values are trimmed first, so a whitespace-only name or command is rejected with 400 too.
        if (name.isEmpty() || command.isEmpty()) {
            throw CheckException(400, "A runner needs a `name` and the `command` that starts the program.")
        }
        val existing = runnerResolver.loadRunners(checkoutPath)
        // The name match ignores case, so a draft differing only in case reuses the existing
        // runner.
        if (existing.any { it.name.equals(name, ignoreCase = true) }) {
            return ensureRunning(checkoutPath, name)
        }
        // A blank cwd falls back to "." and a blank url becomes null.
        val cwd = draft.cwd.trim().ifEmpty { "." }
        val url = draft.url?.trim()?.takeIf { it.isNotEmpty() }
        val config = draft.copy(name = name, command = command, cwd = cwd, url = url)
        val provisional = AppRunner("", name, command, "stopped", config.url)
        val proposalId = UUID.randomUUID().toString()
        val proposal = RunnerProposal(proposalId, provisional, config)
        return proposeRunner(checkoutPath, proposal) {
            // The command is passed to /bin/sh, so it is read with shell syntax.
            val launch = RunLaunch("shell", executable = "/bin/sh", command = command)
            val request = RunConfigurationRequest(name, launch, config.cwd, appUrl = config.url)
            val record = client.saveConfiguration(checkoutPath, request)
            runnerResolver.startRunners(checkoutPath, record.id)
        }
    }

    // Pauses the current run pending the person's answer to the runner [proposal], then reports the
    // outcome. The proposal reaches subscribers as a [CheckEvent] of kind `proposal`; a granted answer
    // runs [runBody], a declined or missing one stops the run with an error.
    private suspend fun proposeRunner(
        path: Path,
        proposal: RunnerProposal,
        runBody: suspend () -> List<AppRunner>,
    ): List<AppRunner> {
        val answer = CompletableDeferred<Boolean>()
        // Register the proposal before emitting it, so an answer that arrives as soon as the event
        // is seen already finds its entry.
        pendingProposals[proposal.id] = proposal to answer
        events.emit(CheckEvent(type = "proposal", proposal = proposal))
        try {
            val granted = coroutineScope {
                val awaiter = launch { FirstMatchCollector(proposal, this@CheckCoordinator, answer).collectFirstMatch(this) }
                // Null here means the timeout passed with no answer, which becomes "no answer" and
                // a 408.
                val result = withTimeoutOrNull(askTimeout) { AwaitDeferred(answer).awaitCompletion(this) }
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
            emitHuntEntry(path, HuntEntry.Asked(what = HuntEntry.RUNNER, name = proposal.runner.name, answer = answerText), findHuntId(path))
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
            events.tryEmit(CheckEvent(type = "answered", id = proposal.id))
        }
    }

    // Resolves the person's answer to an open runner proposal.
    fun completeProposal(proposalId: String, granted: Boolean): Boolean =
        pendingProposals[proposalId]?.second?.complete(granted) == true

    private fun testHashFor(path: Path, ref: TestRef): String? = ProjectFingerprint.fingerprint(path, ref)

    private fun checkIdText(check: Check): CharSequence = check.id

    /**
     * A null set counts as empty and the input is not changed, e.g. ("b", {"a"}) gives {"a", "b"}.
     */
    private fun withElement(element: String, set: Set<String>?): Set<String> = (set ?: emptySet()) + element

    private fun pathKey(path: Path): String = CanonicalPaths.canonicalPath(path)

    // Nothing opens a client session per run, so there is nothing to close.
    internal fun closeSession() = Unit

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
        files: List<String>,
        testHash: String?,
    ): RunEvidence {
        // Prefer the hunt the run was committed to, falling back to the current hunt.
        val store = huntStore
        val hunt = if (store != null) {
            // A huntId that fails to load falls back to the current hunt.
            huntId?.let { store.loadHunt(path, it) } ?: store.currentHunt(path)
        } else {
            null
        }
        /**
         * The hunt's lines are consulted only when checksRun is empty; with no hunt, checks stays
         * empty.
         */
        val checks = checksRun.ifEmpty {
            (hunt?.linesFor(evidence.flow, files) ?: emptyList()).map { it.id }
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
                if (it.id != null) runStore.writeEvidence(it)
            }
        }

        // Only agent runs are recorded when no check was exercised.
        if (actor != "agent" && checks.isEmpty()) return resolved

        // The level from the hunt's own checks; the engine's level is the fallback.
        val checkLevel = checks.firstNotNullOfOrNull { hunt?.check(it)?.level }
            ?: (resolved.engine ?: Engine.MAESTRO).level

        /**
         * run is kept only when the run can still be loaded. checks lists every check only
         * when more than one ran, e.g. ["a", "b"] gives check "a" and checks ["a", "b"].
         */
        emitHuntEntry(
            path,
            HuntEntry.Ran(
                run = resolved.id?.takeIf { runStore.loadRun(it) != null },
                test = resolved.flow,
                engine = resolved.engine,
                level = checkLevel,
                check = checkId,
                status = resolved.status,
                error = resolved.error,
                failures = resolved.failures,
                by = actor,
                startedAt = resolved.startedAt,
                checks = if (checks.size > 1) checks else emptyList(),
                testHash = testHash,
            ),
            huntId,
        )
        return resolved
    }

    /** Record a hunt entry and broadcast the resulting hunt, if the hunt store is wired. A failed record is ignored. */
    private suspend fun emitHuntEntry(path: Path, entry: HuntEntry, huntId: String?) {
        val store = huntStore ?: return
        val hunt = try {
            store.record(path, entry, huntId)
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
     * Opens a hunt of the folder through the hunt store and broadcasts it.
     * Returns null when the hunt store isn't wired or no hunt was opened.
     */
    suspend fun openHunt(path: Path, session: String, ask: String): Hunt? {
        val hunt = huntStore?.startHunt(path, session, ask) ?: return null
        events.emit(CheckEvent("hunt", hunt = hunt))
        return hunt
    }

    /**
     * Starts a hunt of the folder at [path] for what the person [ask]ed. Reads the person's own
     * [skills] files, opens the hunt, exports the built-in plugin and the own skills through
     * [plugins], and builds the prompt for [cmd]: the changes between [base] and [head] (what
     * changed in the folder when not both are given), web tests in [engine], the lenses in
     * [lensesOff] left out, and the folder's requirements from [requirements], those [named]
     * first. With an [agentCommand] the prompt is handed to it, and the hunt ends when it exits;
     * without one, the prompt is returned for the person to give an agent.
     */
    suspend fun beginHunt(
        path: Path,
        ask: String?,
        base: String?,
        head: String?,
        engine: String?,
        lensesOff: List<String>,
        skills: List<Path>,
        named: List<String>,
        requirements: RequirementStore,
        plugins: PluginExporter,
        cmd: String,
        agentCommand: String?,
    ): String {
        // The skills are read first, so a bad skill file opens no hunt.
        val own = runInterruptible(Dispatchers.IO) { skills.map(OwnSkill::loadSkill) }
        val hunt = openHunt(path, cmd, ask.orEmpty()) ?: throw CheckException(503, "Hunts are not recorded in this build.")
        plugins.exportPlugin(cmd)
        plugins.exportOwnSkills(own)
        val huntScope = HuntScope(
            requirements = requirements.requirements(path),
            named = named.toSet(),
            lensesOff = Lens.fromIds(lensesOff),
            ownSkills = own.map { it.name },
        )
        val prompt = PromptBuilder.testPrompt(ask, base, head, cmd, WebEngine.fromId(engine), huntScope)
        return handOver(path, hunt, prompt, cmd, agentCommand)
    }

    /**
     * Continues the folder's latest hunt started from [cmd], saying [why] it stopped, with a prompt
     * that names the lines still planned; handed to [agentCommand] as [beginHunt] does.
     */
    suspend fun continueHunt(path: Path, why: String?, cmd: String, agentCommand: String?): String {
        val hunt = resumeHunt(path, cmd, cmd)
            ?: throw CheckException(404, "This folder has no hunt to continue. Start one with `$cmd start .`.")
        val pending = hunt.lines.filter { it.state == CheckState.PLANNED }.map { it.check.id }
        return handOver(path, hunt, PromptBuilder.huntStoppedPrompt(cmd, pending, why), cmd, agentCommand)
    }

    // With an agent command, runs it in the folder with the prompt as its last argument and ends
    // the hunt when it exits: finished on exit 0, interrupted otherwise. Without one, the prompt is
    // the answer.
    private suspend fun handOver(path: Path, hunt: Hunt, prompt: String, cmd: String, agentCommand: String?): String {
        val command = agentCommand?.trim()?.takeIf { it.isNotEmpty() } ?: return prompt
        launchHunt(path, hunt.id) {
            val process = runInterruptible(Dispatchers.IO) {
                ProcessBuilder("/bin/sh", "-c", "$command \"\$1\"", "sh", prompt).directory(path.toFile())
                    .redirectOutput(ProcessBuilder.Redirect.INHERIT).redirectError(ProcessBuilder.Redirect.INHERIT).start()
            }
            process.outputStream.close()
            // Cancelling the hunt stops the agent too.
            val code = try { runInterruptible(Dispatchers.IO) { process.waitFor() } } finally { process.killTree() }
            if (code == 0) HuntEnd(HuntEntry.FINISHED) else HuntEnd(HuntEntry.INTERRUPTED, "The agent stopped with exit code $code.")
        }
        return "Hunt ${hunt.id} is going: `$command` is testing this folder. `$cmd hunt .` shows its lines."
    }

    private companion object {
        private val PRUNE_INTERVAL = 10.minutes
    }
}
