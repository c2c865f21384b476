package app.runner

import com.altatix.client.Json
import com.altatix.findbugs.issue.BugFix
import com.altatix.findbugs.issue.BugIssue
import com.altatix.findbugs.issue.CodeEvidence
import com.altatix.findbugs.issue.FixEdit
import com.altatix.findbugs.issue.IssueReport
import com.altatix.findbugs.requirement.Requirement
import com.altatix.findbugs.requirement.RequirementRef
import com.altatix.findbugs.run.CheckStatus
import com.altatix.findbugs.run.RunEvidence
import kotlin.io.path.extension
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible
import tools.jackson.core.JacksonException
import java.io.IOException
import java.net.HttpURLConnection
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import java.util.Locale
import java.util.UUID

/**
 * The issues found in a folder, one JSON file per issue under the folder's own directory.
 *
 * Every issue cites the run that shows it, and is built FROM that run. Reporting the same title
 * on the same flow again keeps the issue's id and rewrites its evidence instead of adding a copy.
 */
class IssueStore(
    private val root: Path,
    private val runs: RunStore,
    /** The folder's requirements, looked up by id. */
    private val requirements: RequirementStore = RequirementStore(root)
) {
    /**
     * Report a bug the evidence shows.
     *
     * `run` tells WHICH run shows it. That run must belong to this folder, and must not have been
     * [CheckStatus.BLOCKED] -- a run that could not run shows no bug.
     *
     * Reporting the same flaw again does not pile a copy: the issue keeps its id and every piece
     * of evidence is rewritten.
     */
    suspend fun reportIssue(path: Path, report: IssueReport): BugIssue {
        val title = report.title.trim()
        if (title.isEmpty()) fail("An issue needs a title: what is wrong, in one line.")
        if (report.expected.isBlank() || report.actual.isBlank()) {
            fail("An issue needs `expected` and `actual`: what should have happened, and what did.")
        }
        // Lowercased with ROOT so "High" matches regardless of the default locale.
        val severity = report.severity.trim().lowercase(Locale.ROOT)
        if (severity !in BugIssue.SEVERITIES) {
            fail("severity is one of ${BugIssue.SEVERITIES.joinToString()}.")
        }
        if (report.run.isBlank()) {
            fail("An issue needs `run`: the `id` of the run that shows it. Run the test first.")
        }
        val evidence = runs.loadRun(report.run.trim())
            ?: fail("No run has the id ${report.run.trim()}. Use the `id` a run printed.")
        if (evidence.status == CheckStatus.BLOCKED) {
            fail("Run ${evidence.id} could not run, so it shows nothing. " +
                "Fix what blocked it, run the test, and cite that run.")
        }
        // Without a flow of its own, the issue takes the run's.
        val flow = report.flow?.trim()?.ifEmpty { null } ?: evidence.flow
        // Resolved before the IO block because it suspends.
        val ref = report.requirement?.let { resolveRequirement(path, it) }
        return runInterruptible(Dispatchers.IO) {
            val canonicalRoot = CanonicalPaths.canonicalPath(path)
            // Runs record the canonical root as a string, so the comparison uses the same
            // canonical form.
            if (evidence.root != canonicalRoot) fail("Run ${evidence.id} was made for another folder.")

            val code = resolveCode(path, report)
            val fix = report.fix?.let { resolveFix(path, it) }

            val dir = Files.createDirectories(issueDir(canonicalRoot))
            // Same flaw, same screen -> same issue. Evidence refreshes; identity does not change.
            val existing = readIssues(dir).firstOrNull {
                it.flow == flow && it.title.equals(title, ignoreCase = true)
            }
            // The reused id maps to the same file name, so writeIssue replaces the old file.
            // createdAt is set anew, which moves a re-reported issue to the front of issues().
            val issue = BugIssue(
                id = existing?.id ?: UUID.randomUUID().toString().take(ID_LENGTH),
                root = canonicalRoot,
                title = title,
                severity = severity,
                expected = report.expected.trim(),
                actual = report.actual.trim(),
                steps = report.steps.map { it.trim() }.filter { it.isNotEmpty() },
                run = requireNotNull(evidence.id),
                flow = flow,
                status = evidence.status,
                failures = evidence.failures,
                pictures = evidence.pictures,
                log = evidence.log,
                code = code,
                createdAt = System.currentTimeMillis(),
                fix = fix,
                requirement = ref
            )
            writeIssue(dir, issue)
            issue
        }
    }

    /**
     * The issue an id names, or null.
     */
    suspend fun issue(path: Path, id: String): BugIssue? = runInterruptible(Dispatchers.IO) {
        // The pattern admits only hex digits and '-', so an id cannot carry '/' or '.' into the
        // file path built from it.
        if (!ID_PATTERN.matches(id)) return@runInterruptible null
        readIssues(issueDir(CanonicalPaths.canonicalPath(path))).firstOrNull { it.id == id }
    }

    /**
     * Sets the given list on the fix of the issue an id names and saves the issue. Null when the
     * id names no issue or the issue has no fix.
     */
    suspend fun attachFix(path: Path, id: String, attachments: List<String>): BugIssue? =
        runInterruptible(Dispatchers.IO) {
            if (!ID_PATTERN.matches(id)) return@runInterruptible null
            val dir = issueDir(CanonicalPaths.canonicalPath(path))
            val existing = readIssues(dir).firstOrNull { it.id == id } ?: return@runInterruptible null
            val current = existing.fix ?: return@runInterruptible null
            // The given list replaces any earlier attachments. It is not appended.
            val updated = existing.copy(fix = current.copy(applied = attachments))
            writeIssue(dir, updated)
            updated
        }

    private fun writeIssue(dir: Path, issue: BugIssue) {
        // Write-then-rename, so no reader sees a half-written file.
        val temp = Files.createTempFile(dir, issue.id, ".json.tmp")
        Files.writeString(temp, Json.write(issue))
        Files.move(
            temp, dir.resolve("${issue.id}.json"),
            StandardCopyOption.ATOMIC_MOVE,
            StandardCopyOption.REPLACE_EXISTING
        )
    }

    /**
     * A fix is accepted only when every edit rewrites a regular file of this folder and the text
     * named to be replaced is there exactly once. An edit that cannot be applied is refused now.
     */
    private fun resolveFix(path: Path, fix: BugFix): BugFix {
        if (fix.edits.isEmpty()) {
            fail("A `fix` needs `edits`: each a `file`, the text to `find` in it exactly as it is, " +
                "and what to `replace` it with.")
        }
        // When the real path cannot be found, for example because the folder is missing, the path
        // as given is used.
        val realRoot = try {
            path.toRealPath()
        } catch (e: IOException) {
            path
        }
        val verified = fix.edits.mapIndexed { index, edit ->
            val n = index + 1
            val file = edit.file.trim()
            val target = file.takeIf { it.isNotEmpty() }?.let {
                // An unparseable path string becomes null here and is refused like a path outside
                // the folder.
                runCatching { realRoot.resolve(it).normalize() }.getOrNull()
            }
            if (target == null || !target.startsWith(realRoot) || !Files.isRegularFile(target)) {
                fail("Fix edit $n: `$file` is not a file of this folder. Give it as a path from the folder's top.")
            }
            // This check must come before the count below, because windowed throws when its size
            // is 0.
            if (edit.find.isEmpty()) {
                fail("Fix edit $n needs `find`: the text to replace, exactly as it is in `$file`.")
            }
            if (edit.find == edit.replace) fail("Fix edit $n changes nothing: `find` and `replace` are the same.")
            val text = try {
                Files.readString(target)
            } catch (e: IOException) {
                fail("Fix edit $n: `$file` cannot be read as text.")
            }
            // windowed counts overlapping matches, so `find` "aa" in "aaa" is found twice and
            // refused as ambiguous. Text shorter than `find` gives no windows and counts as not
            // found.
            val occurrences = text.windowed(edit.find.length) { it.toString() }.count { it == edit.find }
            when {
                occurrences == 0 -> fail("Fix edit $n: `find` is not in `$file`. " +
                    "Copy the text exactly as it is in the file, spaces and line breaks included.")
                occurrences > 1 -> fail("Fix edit $n: `find` is in `$file` $occurrences times. " +
                    "Add the lines around it until it names one place.")
            }
            // Stored paths always use '/' between names, whatever separator the platform uses.
            FixEdit(file = realRoot.relativize(target).joinToString("/"), find = edit.find, replace = edit.replace)
        }
        return BugFix(summary = fix.summary.trim(), edits = verified)
    }

    /**
     * The folder's issues, newest first.
     */
    suspend fun issues(path: Path): List<BugIssue> = runInterruptible(Dispatchers.IO) {
        val canonicalRoot = CanonicalPaths.canonicalPath(path)
        readIssues(issueDir(canonicalRoot)).sortedByDescending { it.createdAt }
    }

    /**
     * Every run id an issue cites, across all folders.
     */
    suspend fun citedRuns(): Set<String> = runInterruptible(Dispatchers.IO) {
        val issues = root.resolve("issues")
        if (!Files.isDirectory(issues)) return@runInterruptible emptySet()
        // use closes the directory stream. Only subdirectories are read as folders' issue
        // directories.
        Files.list(issues).use { dirs ->
            dirs.filter(IS_DIR).toList()
        }.flatMap { readIssues(it) }.map { it.run }.toSet()
    }

    /**
     * Remove the issue an id names. True when its file was deleted.
     */
    suspend fun deleteIssue(path: Path, id: String): Boolean = runInterruptible(Dispatchers.IO) {
        // False both for an id that fails the pattern and for an id with no file.
        ID_PATTERN.matches(id) &&
            Files.deleteIfExists(issueDir(CanonicalPaths.canonicalPath(path)).resolve("$id.json"))
    }

    /**
     * The requirement is looked up by its id in the folder, and a quote, when given, must be
     * found in it.
     */
    private suspend fun resolveRequirement(path: Path, ref: RequirementRef): RequirementRef {
        val id = ref.id.trim()
        if (id.isEmpty()) fail("A `requirement` needs its `id`, as `requirements` lists it.")
        val requirement = requirements.requirement(path, id)
            ?: fail("No requirement of this folder has the id $id. Run `requirements` for their ids.")
        // A quote is capped at QUOTE_LIMIT characters.
        val quote = ref.quote?.trim()?.ifEmpty { null }?.take(QUOTE_LIMIT)
        // Only a definite false refuses the quote. A null result, where the match cannot be
        // decided, lets the quote through.
        if (quote != null && requirementHas(path, requirement, quote) == false) {
            fail("The quote is not in the requirement \"${requirement.title}\". " +
                "Copy the words exactly as it has them.")
        }
        return RequirementRef(id = requirement.id, quote = quote, title = requirement.title)
    }

    private suspend fun requirementHas(path: Path, requirement: Requirement, quote: String): Boolean? =
        runInterruptible(Dispatchers.IO) { requirements.quoteMatches(path, requirement, quote) }

    private fun readIssues(dir: Path): List<BugIssue> {
        if (!Files.isDirectory(dir)) return emptyList()
        return Files.list(dir).use { files -> files.filter(isJsonFile).toList() }
            .mapNotNull { file ->
                // An unreadable file is skipped instead of failing the whole list.
                try {
                    Json.mapper.readValue(Files.readString(file), BugIssue::class.java)
                } catch (e: IOException) {
                    null
                } catch (e: JacksonException) {
                    null
                }
            }
    }

    private fun issueDir(canonicalRoot: String): Path {
        val key = MessageDigest.getInstance("SHA-256").digest(canonicalRoot.toByteArray())
        // Java's %x prints a negative byte as its unsigned value, so each byte gives two hex
        // digits. 8 bytes make a 16-character name, always the same for the same canonical root.
        val name = key.take(FOLDER_NAME_BYTES).joinToString("") { "%02x".format(it) }
        return root.resolve("issues").resolve(name)
    }

    /**
     * Resolves the code locations a report names to regular files inside the folder, given as
     * paths from its top, and refuses the report when any of them is not such a file. Locations
     * with the same file and line are kept once.
     */
    private fun resolveCode(path: Path, report: IssueReport): List<CodeEvidence> {
        // A top-level `file`/`line` is added as one more location after the `code` list.
        val all = report.code + listOfNotNull(report.file?.let { CodeEvidence(it, report.line) })
        val realRoot = try {
            path.toRealPath()
        } catch (e: IOException) {
            path
        }
        val outside = mutableListOf<String>()
        val verified = all.mapNotNull { evidence ->
            val file = evidence.file.trim()
            // An empty file entry is dropped quietly, not reported as outside the folder.
            if (file.isEmpty()) {
                return@mapNotNull null
            }
            val target = runCatching { realRoot.resolve(file).normalize() }.getOrNull()
            if (target == null || !target.startsWith(realRoot) || !Files.isRegularFile(target)) {
                outside.add(file)
                return@mapNotNull null
            }
            CodeEvidence(
                file = realRoot.relativize(target).joinToString("/"),
                line = evidence.line?.takeIf { it > 0 },
                note = evidence.note?.trim()?.ifEmpty { null }
            )
        }
        // Every bad path is collected first, so one refusal names them all.
        if (outside.isNotEmpty()) {
            fail(
                "Not ${if (outside.size == 1) "a file" else "files"} of this folder: " +
                    "${outside.joinToString { "`$it`" }}. " +
                    "Give each as a path from the folder's top."
            )
        }
        // When the same file and line appear more than once, the first entry and its note are
        // kept.
        return verified.distinctBy { it.file to it.line }
    }

    /**
     * Every refusal here reaches the caller as a 400 carrying this message.
     */
    private fun fail(message: String): Nothing = throw CheckException(HttpURLConnection.HTTP_BAD_REQUEST, message)

    companion object {
        /** Bytes of the folder's hash used for its directory name. */
        private const val FOLDER_NAME_BYTES = 8

        /** Length of a new issue id. */
        private const val ID_LENGTH = 8

        /** Most characters a quote keeps. */
        private const val QUOTE_LIMIT = 600

        /** Shape of an issue id. An id that does not match names nothing, so nothing is read. */
        private val ID_PATTERN = Regex("[a-f0-9-]{1,36}")

        private val IS_DIR = { child: Path -> Files.isDirectory(child) }

        private val isJsonFile = { child: Path -> child.extension == "json" }
    }
}
