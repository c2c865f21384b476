package app.runner

import com.altatix.findbugs.CheckEvent
import com.altatix.findbugs.engine.Engine
import com.altatix.findbugs.engine.TestRef
import com.altatix.findbugs.hunt.Hunt
import com.altatix.findbugs.hunt.HuntSummary
import com.altatix.findbugs.knowledge.KnownFact
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.runInterruptible

class CheckCoordinator(
    private val checkStore: TestRunner2,
    private val backend: HuntStore?,
    private val agent: FactStore?,
    private val events: MutableSharedFlow<CheckEvent>,
    private val config: SignInManager,
) {
    private val inFlight = ConcurrentHashMap<String, Set<String>>()

    private companion object

    /** A run that is under way together with the event it will finish with. */
    private class PendingRun(val job: Job, val result: CompletableDeferred<CheckEvent>)

    suspend fun startHunt(project: Path, profile: String?, tag: String?): Hunt {
        val store = requireHuntStore()
        val runId = findRunId(project)
        val hunt = store.skip(project, profile, tag, runId)
        events.emit(CheckEvent("hunt", hunt = hunt))
        return hunt
    }

    /**
     * With no hunt store these lookups return null rather than throwing.
     */
    suspend fun loadLatestHunt(project: Path): Hunt? = backend?.currentHunt(project)
    suspend fun loadHuntById(project: Path, huntId: String): Hunt? = backend?.loadHunt(project, huntId)
    suspend fun loadHuntByLabel(project: Path, label: String): Hunt? = backend?.latestInSession(project, label)

    /**
     * The hunt whose plan backs a `--check <id>` run. Prefers the hunt for the single run id recorded
     * for the project, and falls back to the latest hunt when there is no such id or no such hunt.
     */
    suspend fun findHuntForRun(project: Path): Hunt? {
        val store = backend ?: return null
        // Without a single in-flight run id, the latest hunt backs the run.
        val raceId = findRunId(project) ?: return store.currentHunt(project)
        return store.latestInSession(project, raceId) ?: store.currentHunt(project)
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

    // The run id recorded for the project's key, if exactly one is in flight.
    private suspend fun findRunId(project: Path): String? {
        val key = readRunIdOnIo(project)
        val runId = inFlight[key]
        // singleOrNull yields null both when no run id is recorded and when several are, so an
        // ambiguous key counts as having no run id.
        return runId?.singleOrNull()
    }

    private suspend fun readRunIdOnIo(project: Path): String {
        // runInterruptible moves the blocking key lookup onto the IO pool and lets cancelling the
        // caller interrupt it.
        return runInterruptible(Dispatchers.IO) { pathKey(project) }
    }

    private fun splitCheckList(value: String?): List<String> {
        // Null, blank or comma-only input gives an empty list; " a, b,,a " gives ["a", "b"],
        // keeping first-seen order.
        return (value ?: "").split(',').map { it.trim() }.filter { it.isNotEmpty() }.distinct()
    }

    private fun engineFor(ref: TestRef): Engine = when (ref) {
        is TestRef.Saved -> when {
            TestRef.FILE_MATCHER.isPlaywright(ref.path) -> Engine.PLAYWRIGHT
            TestRef.FILE_MATCHER.isMaestro(ref.path) -> Engine.MAESTRO
            else -> Engine.PROJECT
        }
        is TestRef.Draft -> if (ref.label.endsWith(".pw.ts")) Engine.PLAYWRIGHT else Engine.MAESTRO
        else -> Engine.PROJECT
    }

    /**
     * A missing store gives an empty list, the same as a project with nothing recorded.
     */
    suspend fun loadSummaries(project: Path): List<HuntSummary> = backend?.listHunts(project).orEmpty()
    suspend fun knownFacts(project: Path): List<KnownFact> = agent?.listKnownFacts(project).orEmpty()
}
