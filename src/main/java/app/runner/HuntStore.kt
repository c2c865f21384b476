package app.runner

import com.altatix.client.Json
import com.altatix.findbugs.check.Check
import com.altatix.findbugs.hunt.Hunt
import com.altatix.findbugs.hunt.HuntEntry
import com.altatix.findbugs.hunt.HuntSummary
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardOpenOption
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import tools.jackson.core.JacksonException

/**
 * Keeps each hunt of a folder under [home] as the entries it was built from, one per line,
 * appended in order; a [Hunt] is read back from them. A `huntId` of null, or one not found, means
 * the folder's current hunt.
 *
 * On disk, one directory per folder:
 *
 *     hunts/<hash(folder)>/<hunt id>.jsonl   one entry a line, each stamped with its time
 */
class HuntStore(home: Path, private val clock: () -> Long = { System.currentTimeMillis() }) {
    private val huntsDir: Path = home.toAbsolutePath().normalize().resolve("hunts")
    private val lock = Mutex()

    /** The latest hunt of the folder at [path]: the one started or continued last; null when it has none. */
    suspend fun currentHunt(path: Path): Hunt? = runInterruptible(Dispatchers.IO) { latest(path) }

    /** The hunt [id] of the folder at [path]; null when there is no such hunt. */
    suspend fun loadHunt(path: Path, id: String): Hunt? = runInterruptible(Dispatchers.IO) { read(path, id) }

    /** The newest hunt of the folder that was started in [session]; null when there is none. */
    suspend fun latestInSession(path: Path, session: String): Hunt? = runInterruptible(Dispatchers.IO) {
        readAll(path).filter { it.started?.session == session }.maxByOrNull { it.started?.at ?: 0L }
    }

    /** A summary of every hunt of the folder, newest first. */
    suspend fun listHunts(path: Path): List<HuntSummary> = runInterruptible(Dispatchers.IO) {
        readAll(path).map(HuntSummary::summarize).sortedByDescending { it.startedAt }
    }

    /** Starts a new hunt of the folder in [session] for what the person [ask]ed; null when none was opened. */
    suspend fun startHunt(path: Path, session: String, ask: String): Hunt? = lock.withLock {
        runInterruptible(Dispatchers.IO) { open(path, session, ask.trim().ifEmpty { null }) }
    }

    /** Records [checks] as the plan of the hunt, starting a hunt first when none is open. */
    suspend fun plan(path: Path, checks: List<Check>, huntId: String?): Hunt {
        if (checks.isEmpty()) fail(400, "A plan needs at least one line: `{\"checks\":[{\"id\":\"c1\",\"change\":\"…\",\"level\":\"UNIT\",\"why\":\"…\"}]}`.")
        val ids = checks.map { it.id.trim() }
        if (ids.any { it.isEmpty() }) fail(400, "Give every line of the plan an `id`, such as `c1`.")
        if (ids.toSet().size != ids.size) fail(400, "Each line of the plan has its own `id`; ${ids.groupBy { it }.filter { it.value.size > 1 }.keys.joinToString { "`$it`" }} is used twice.")
        val planned = HuntEntry.Planned(checks = checks.map { it.copy(id = it.id.trim()) })
        return lock.withLock {
            runInterruptible(Dispatchers.IO) {
                // An ended hunt is not open, so a plan after it starts a new hunt.
                val hunt = find(path, huntId)?.takeIf { it.end == null } ?: open(path, null, null)
                append(path, hunt, planned)
            }
        }
    }

    /**
     * Records that [check] was skipped and [why]. Refuses a check that is no line of the plan
     * (404) and a blank reason (400).
     */
    suspend fun skip(path: Path, check: String?, why: String?, huntId: String?): Hunt = lock.withLock {
        runInterruptible(Dispatchers.IO) {
            val hunt = find(path, huntId) ?: fail(404, "This folder has no hunt, so there is no line to skip. Record the plan with `plan` first.")
            val id = check?.trim()?.takeIf { it.isNotEmpty() } ?: fail(400, "Name the line to skip and say why: `skip . <id> <why>`.")
            if (hunt.check(id) == null) {
                fail(404, "The plan has no line $id. Its lines are ${hunt.plan.joinToString(", ") { it.id }.ifEmpty { "none yet" }}.")
            }
            val reason = why?.trim()?.takeIf { it.isNotEmpty() } ?: fail(400, "Say why line $id is skipped: `skip . $id <why>`.")
            append(path, hunt, HuntEntry.Skipped(check = id, why = reason))
        }
    }

    /** Appends [entry] (a run, a report, a question asked or a fact learned) to the hunt and returns it. */
    suspend fun record(path: Path, entry: HuntEntry, huntId: String?): Hunt = lock.withLock {
        runInterruptible(Dispatchers.IO) {
            val hunt = find(path, huntId) ?: fail(404, "This folder has no hunt to record this on.")
            append(path, hunt, entry)
        }
    }

    /** Continues the hunt [huntId] in [session]; null when there is no such hunt. */
    suspend fun resume(path: Path, huntId: String, session: String): Hunt? = lock.withLock {
        runInterruptible(Dispatchers.IO) { read(path, huntId)?.let { append(path, it, HuntEntry.Continued()) } }
    }

    /**
     * Ends the hunt [huntId] as [how] (finished or interrupted), with the lines still left, unless it
     * has already ended. Null when there is no such hunt.
     */
    suspend fun end(path: Path, huntId: String, how: String, why: String?): Hunt? = lock.withLock {
        runInterruptible(Dispatchers.IO) {
            val hunt = read(path, huntId) ?: return@runInterruptible null
            if (hunt.end != null) hunt else append(path, hunt, HuntEntry.Ended(how = how, left = hunt.left, why = why))
        }
    }

    /** Ends every hunt of every folder that is still open as interrupted, saying [why]; returns those hunts. */
    suspend fun recoverInterrupted(why: String): List<Hunt> = lock.withLock {
        runInterruptible(Dispatchers.IO) {
            if (!Files.isDirectory(huntsDir)) return@runInterruptible emptyList()
            val files = Files.walk(huntsDir, 2).use { all -> all.filter { it.fileName.toString().endsWith(SUFFIX) }.toList() }
            files.map { it to readFile(it) }.filter { it.second.end == null }.map { (file, hunt) ->
                appendTo(file, hunt, HuntEntry.Ended(how = HuntEntry.INTERRUPTED, left = hunt.left, why = why))
            }
        }
    }

    // --- files --------------------------------------------------------------------------------

    private fun open(path: Path, session: String?, ask: String?): Hunt {
        val hunt = Hunt(UUID.randomUUID().toString().take(ID_LENGTH))
        return append(path, hunt, HuntEntry.Started(root = canonicalPath(path), ask = ask, session = session))
    }

    private fun find(path: Path, huntId: String?): Hunt? = huntId?.let { read(path, it) } ?: latest(path)

    private fun latest(path: Path): Hunt? = readAll(path).maxByOrNull { hunt ->
        hunt.entries.lastOrNull { it is HuntEntry.Started || it is HuntEntry.Continued }?.at ?: 0L
    }

    private fun read(path: Path, id: String): Hunt? {
        if (!ID_PATTERN.matches(id)) return null
        val file = folderDir(path).resolve(id + SUFFIX)
        return if (Files.isRegularFile(file)) readFile(file) else null
    }

    private fun readAll(path: Path): List<Hunt> {
        val dir = folderDir(path)
        if (!Files.isDirectory(dir)) return emptyList()
        return Files.list(dir).use { files -> files.filter { it.fileName.toString().endsWith(SUFFIX) }.toList() }
            .map { readFile(it) }
    }

    // A line that cannot be read is left out, so one bad line does not lose the hunt.
    private fun readFile(file: Path): Hunt {
        val lines = try {
            Files.readAllLines(file)
        } catch (_: IOException) {
            emptyList()
        }
        val entries = lines.filter { it.isNotBlank() }.mapNotNull { line ->
            try {
                Json.mapper.readValue(line, HuntEntry::class.java)
            } catch (_: JacksonException) {
                null
            }
        }
        return Hunt(file.fileName.toString().removeSuffix(SUFFIX), entries)
    }

    /** Stamps [entry] with the time, appends it to the hunt's file and returns the hunt with it. */
    private fun append(path: Path, hunt: Hunt, entry: HuntEntry): Hunt =
        appendTo(Files.createDirectories(folderDir(path)).resolve(hunt.id + SUFFIX), hunt, entry)

    private fun appendTo(file: Path, hunt: Hunt, entry: HuntEntry): Hunt {
        val stamped = entry.stamped(clock())
        Files.writeString(file, Json.write(stamped) + "\n", StandardOpenOption.CREATE, StandardOpenOption.APPEND)
        return hunt.copy(entries = hunt.entries + stamped)
    }

    private fun HuntEntry.stamped(at: Long): HuntEntry = when (this) {
        is HuntEntry.Started -> copy(at = at)
        is HuntEntry.Planned -> copy(at = at)
        is HuntEntry.Skipped -> copy(at = at)
        is HuntEntry.Ran -> copy(at = at)
        is HuntEntry.Reported -> copy(at = at)
        is HuntEntry.Asked -> copy(at = at)
        is HuntEntry.Learned -> copy(at = at)
        is HuntEntry.Continued -> copy(at = at)
        is HuntEntry.Ended -> copy(at = at)
    }

    private fun folderDir(path: Path): Path = huntsDir.resolve(folderName(canonicalPath(path)))

    private fun fail(code: Int, message: String): Nothing = throw CheckException(code, message)

    private companion object {
        /** Length of a new hunt id. */
        const val ID_LENGTH = 8

        /** Shape of a hunt id. An id that does not match names nothing, so nothing is read. */
        val ID_PATTERN = Regex("[a-f0-9-]{1,36}")

        const val SUFFIX = ".jsonl"
    }
}
