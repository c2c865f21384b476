package app.runner

import com.altatix.client.Json
import com.altatix.findbugs.knowledge.Fact
import com.altatix.findbugs.knowledge.FactChange
import com.altatix.findbugs.knowledge.FactState
import com.altatix.findbugs.knowledge.KnownFact
import com.altatix.findbugs.run.CheckStatus
import com.altatix.findbugs.run.RunEvidence
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.nio.file.StandardOpenOption
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import tools.jackson.core.JacksonException
import tools.jackson.core.type.TypeReference

/**
 * Facts an agent has written down about a folder, each under its own key.
 *
 * On disk, one directory per folder:
 *
 *     knowledge/<hash(folder)>/
 *       facts.json      current facts, one object per key
 *       history.jsonl   append-only changes
 */
class FactStore(
    storageRoot: Path,
    private val runStore: RunStore,
    private val clock: () -> Long = { System.currentTimeMillis() },
) {
    private val knowledgeDir: Path = storageRoot.toAbsolutePath().normalize().resolve("knowledge")
    private val lock = Mutex()

    /** What this folder's agent knows, sorted by kind, then by key. */
    suspend fun listKnownFacts(folder: Path): List<KnownFact> {
        val facts = runInterruptible(Dispatchers.IO) { loadFacts(folder) }
        // Run lookup is skipped when nothing is stored.
        if (facts.isEmpty()) return emptyList()
        val runs = runStore.latestRunsByFlow(folder)
        return facts.sortedWith(compareBy({ it.kind.ordinal }, { it.key }))
            .map { it.toKnownFact(runs) }
    }

    /**
     * Learn these facts. Same key and same content only refreshes the fact and its citation;
     * same key and different content replaces the fact and raises its revision. New and
     * changed facts are appended to the history.
     *
     * A fact carrying a [Fact.run] is read against the latest run of its test: it holds unless
     * a newer run of that test did not pass, which makes it stale.
     *
     * Fails with the reason when a fact is not in the store's shape or cites things this folder
     * never ran.
     */
    suspend fun submitFacts(folder: Path, facts: List<Fact>, source: String = "agent"): List<KnownFact> {
        if (facts.isEmpty()) fail("Send at least one fact: `{\"facts\": [{\"key\": \"onboarding\", \"kind\": \"ONBOARDING\", \"fact\": \"…\", \"run\": \"<run id>\"}]}`.")
        if (facts.size > MAX_FACTS_PER_CALL) fail("Send at most $MAX_FACTS_PER_CALL facts at once; send the rest in another call.")
        val keys = facts.map { it.key.trim() }
        // Keys are compared after trimming, so `a` and ` a` collide. A repeated key would
        // otherwise let the later fact silently overwrite the earlier in the merge.
        if (keys.toSet().size != facts.size) fail("Each key is sent once in a call: one fact says everything about its key.")
        // Each cited run must exist and belong to this folder.
        val runs = facts.mapNotNull { it.run?.trim()?.takeIf(String::isNotEmpty) }.distinct()
            .associateWith { id ->
                runStore.loadRun(id)?.takeIf { it.root == canonicalPath(folder) }
                    ?: fail("No run of this folder has the id $id. Cite the `id` a `run` or `test` printed, or leave `run` out for a fact read from the code.")
            }
        val checked = facts.map { it.validated(runs) }
        // The lock covers load, merge and write together, so two concurrent submits or forgets
        // cannot each start from the same old file and drop the other's change.
        val accepted = lock.withLock { runInterruptible(Dispatchers.IO) { mergeFacts(folder, checked, source) } }
        val flowRuns = runStore.latestRunsByFlow(folder)
        return accepted.map { it.toKnownFact(flowRuns) }
    }

    /** Forgets the fact under [key]; false when there is none. */
    suspend fun forgetFact(folder: Path, key: String): Boolean = lock.withLock {
        runInterruptible(Dispatchers.IO) { removeFact(folder, key) }
    }

    // --- validation ---------------------------------------------------------------------------

    private fun Fact.validated(runs: Map<String, RunEvidence>): Fact {
        val key = key.trim()
        // The message quotes the key as sent, before trimming.
        if (!KEY.matches(key)) fail("`${this.key}` is not a key: letters, digits and `:/._@-`, up to 120, starting with a letter or digit (`onboarding`, `screen:/transactions`).")
        val fact = fact.trim()
        if (fact.isEmpty()) fail("The fact `$key` says nothing: write what is true in `fact`.")
        if (fact.length > MAX_FACT_LENGTH) fail("The fact `$key` is longer than $MAX_FACT_LENGTH characters. Split it into facts of their own keys, or put a way through in `steps`.")
        // Blank steps are dropped before the count and length limits apply.
        val trimmedSteps = steps.map { it.trim() }.filter { it.isNotEmpty() }
        if (trimmedSteps.size > MAX_STEPS) fail("The fact `$key` has ${trimmedSteps.size} steps; at most $MAX_STEPS. Split the way through into facts of their own keys.")
        if (trimmedSteps.any { it.length > MAX_STEP_LENGTH }) fail("A step of `$key` is longer than $MAX_STEP_LENGTH characters: one step is one thing to do.")
        val runId = run?.trim()?.takeIf(String::isNotEmpty)
        // The test is taken from the cited run, which the caller has already checked exists for
        // this folder.
        return Fact(key = key, kind = kind, fact = fact, steps = trimmedSteps, run = runId, test = runId?.let { runs[it]?.flow })
    }

    // --- verdicts -----------------------------------------------------------------------------

    private fun Fact.toKnownFact(runs: Map<String, RunEvidence>): KnownFact {
        // A fact that cites no run is never judged against runs.
        if (run == null) return KnownFact(this, FactState.UNCHECKED)
        val latest = test?.let { runs[it] }
            ?: return KnownFact(this, FactState.HOLDS) // no run of its test is known here
        // A run with neither end nor start time counts as time 0, so it never counts as newer than
        // a fact.
        val latestAt = latest.endedAt ?: latest.startedAt ?: 0L
        // Stale needs both a different run and one newer than the fact's last update. Example: a
        // fact updated at 1000 citing run A, with latest run B ending at 1500 and failed, is
        // STALE; if B ended at 900 it still HOLDS.
        return if (latest.id != run && latestAt > updatedAt) {
            // A newer passing run keeps the fact holding but is still reported by its id.
            val state = if (latest.status == CheckStatus.PASSED) FactState.HOLDS else FactState.STALE
            KnownFact(this, state, latest.id)
        } else {
            KnownFact(this, FactState.HOLDS) // no other run of this test newer than the fact
        }
    }

    // --- merging ------------------------------------------------------------------------------

    private fun mergeFacts(folder: Path, incoming: List<Fact>, source: String): List<Fact> {
        val kept = loadFacts(folder, ::refuseUnreadable).associateBy { it.key }.toMutableMap()
        val newFacts = incoming.count { it.key !in kept }
        // Only keys not already stored count toward the cap. Example: with 300 facts kept, a call
        // updating 5 existing keys passes, and one adding a single new key fails.
        if (kept.size + newFacts > MAX_FACTS) {
            fail("This folder keeps at most $MAX_FACTS facts and has ${kept.size}. Update the facts you have by their keys, or forget ones that no longer matter, before adding more.")
        }
        val now = clock()
        val changes = mutableListOf<FactChange>()
        val accepted = incoming.map { arrived ->
            val existing = kept[arrived.key]
            val learned = when {
                existing == null ->
                    arrived.copy(learnedAt = now, updatedAt = now, revision = 1, by = source)
                existing.isSameContent(arrived) ->
                    // Same content: only the citation and the update time are refreshed.
                    existing.copy(run = arrived.run ?: existing.run, test = arrived.test ?: existing.test, updatedAt = now)
                else ->
                    arrived.copy(learnedAt = existing.learnedAt, updatedAt = now, revision = existing.revision + 1, by = source)
            }
            // A refresh with unchanged content writes no history line.
            if (existing == null || !existing.isSameContent(arrived)) changes += FactChange(now, "learned", learned)
            kept[learned.key] = learned
            learned
        }
        writeFacts(folder, kept.values.toList())
        changes.forEach { appendHistory(folder, it) } // only after facts.json is written
        return accepted
    }

    private fun removeFact(folder: Path, key: String): Boolean {
        val facts = loadFacts(folder, ::refuseUnreadable)
        val removed = facts.firstOrNull { it.key == key } ?: return false
        // Only the first fact with this key is removed.
        writeFacts(folder, facts - removed)
        appendHistory(folder, FactChange(clock(), "forgot", removed))
        return true
    }

    // Same kind, words and steps; the cited run and test don't count.
    private fun Fact.isSameContent(other: Fact) =
        kind == other.kind && fact == other.fact && steps == other.steps

    // --- fact store ---------------------------------------------------------------------------

    private fun loadFacts(folder: Path, unreadable: (Path) -> List<Fact> = { emptyList() }): List<Fact> {
        val file = storageDir(folder).resolve("facts.json")
        if (!Files.isRegularFile(file)) return emptyList()
        // An unreadable store reads as an empty one, unless the caller is about to write it.
        return try {
            Json.mapper.readValue(Files.readString(file), FACTS_TYPE)
        } catch (_: IOException) {
            unreadable(file)
        } catch (_: JacksonException) {
            unreadable(file)
        }
    }

    // Writing over a store that can't be read would drop every fact in it.
    private fun refuseUnreadable(file: Path): Nothing =
        throw CheckException(503, "The facts kept for this folder can't be read. Mend or remove $file, then try again.")

    private fun writeFacts(folder: Path, facts: List<Fact>) {
        val dir = Files.createDirectories(storageDir(folder))
        val temp = Files.createTempFile(dir, "facts", ".json.tmp")
        Files.writeString(temp, Json.write(facts))
        // The temp file sits in the same directory, so the move stays on one file system. Readers
        // such as listKnownFacts, which take no lock, see either the whole old file or the whole
        // new one.
        Files.move(temp, dir.resolve("facts.json"), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
    }

    private fun appendHistory(folder: Path, change: FactChange) {
        val file = Files.createDirectories(storageDir(folder)).resolve("history.jsonl")
        Files.writeString(file, Json.write(change) + "\n", StandardOpenOption.CREATE, StandardOpenOption.APPEND)
    }

    private fun storageDir(folder: Path): Path {
        val hash = MessageDigest.getInstance("SHA-256")
            .digest(canonicalPath(folder).toByteArray(Charsets.UTF_8))
            .take(8).joinToString("") { "%02x".format(it) }
        return knowledgeDir.resolve(hash)
    }

    // Every validation or limit failure reaches the caller as a 400 with the reason.
    private fun fail(message: String): Nothing = throw CheckException(400, message)

    companion object {
        // One leading letter or digit plus up to 119 more characters gives the 120-character
        // limit.
        private val KEY = Regex("[A-Za-z0-9][A-Za-z0-9:/._@-]{0,119}")
        private val FACTS_TYPE = object : TypeReference<List<Fact>>() {}
        private const val MAX_FACTS = 300
        private const val MAX_FACTS_PER_CALL = 50
        private const val MAX_FACT_LENGTH = 4_000
        private const val MAX_STEPS = 60
        private const val MAX_STEP_LENGTH = 500
    }
}
