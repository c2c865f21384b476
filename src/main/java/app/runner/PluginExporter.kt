/*
 * Writes two plugin folders, each holding a manifest plus one SKILL.md per skill. The built-in
 * plugin goes straight into projectDir. The person's skills go into a sibling "own-skills" folder,
 * named by the first 16 hex characters of a SHA-256 over their names and texts. The public suspend
 * methods move the blocking file work onto the IO dispatcher. Every file goes through
 * writeIfChanged, so exporting again leaves matching files untouched.
 */
package app.runner

import com.altatix.client.Json
import com.altatix.findbugs.FindBugsGuide
import com.altatix.findbugs.OwnSkill
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import java.util.HexFormat

/**
 * Writes the Claude Code plugins for a hunt.
 *
 * Two kinds: the built-in one (its skills read from [FindBugsGuide]) and one that carries
 * the person's own skills. The latter is content-addressed by hash: the path covers the name
 * and the content of every skill, so the same set of skills lands in the same folder instead
 * of being copied twice.
 */
class PluginExporter(private val projectDir: Path) {

    /**
     * Writes the built-in plugin and returns its folder. [tool] is handed to every built-in
     * `SKILL.md`. Written on the IO dispatcher, and never rewritten when the content is
     * already on disk.
     */
    suspend fun exportPlugin(tool: String): Path =
        runInterruptible(Dispatchers.IO) { writeBuiltinPlugin(tool) }

    /**
     * Writes the person's own skills into their own plugin and returns its folder, or
     * null when there are none. Content-addressed: the same skills written twice land in
     * the same folder, written once.
     */
    suspend fun exportOwnSkills(skills: List<OwnSkill>): Path? {
        // An empty list returns before any hashing or file work, so no folder is created.
        if (skills.isEmpty()) return null
        return runInterruptible(Dispatchers.IO) { writeOwnSkillsPlugin(skills) }
    }

    private fun writeBuiltinPlugin(tool: String): Path {
        // Because the path is made absolute and normalized here, the returned folder and every
        // file below it are absolute, however projectDir was given.
        val dir = projectDir.toAbsolutePath().normalize()
        val manifest = dir.resolve(".claude-plugin/plugin.json")
        writeIfChanged(
            manifest,
            Json.write(
                mapOf(
                    "name" to "find-bugs",
                    "version" to "1.0.0",
                    "description" to "How to test a change during a Find Bugs hunt: the project's own unit tests, Playwright specs and Maestro flows.",
                ),
            ),
        )
        for (skill in FindBugsGuide.skills) {
            writeIfChanged(dir.resolve("skills/$skill/SKILL.md"), FindBugsGuide.getSkillFile(skill, tool))
        }
        return dir
    }

    private fun writeOwnSkillsPlugin(skills: List<OwnSkill>): Path {
        // Two skills with the same name would share one folder, so later ones get a
        // numeric suffix ("name-2", "name-3", ...).
        val used = mutableSetOf<String>()
        // used.add returns false for a taken name, so first() moves on to the next suffix. For
        // example, names a, a, b give a, a-2, b. A later skill actually named a-2 would then
        // become a-2-2.
        val skillFiles = skills.map { skill ->
            val name = generateSequence(1) { it + 1 }
                .map { if (it == 1) skill.name else "${skill.name}-$it" }
                .first { used.add(it) }
            name to skill.text
        }
        // The NUL separators keep boundaries unambiguous, so name "ab" with text "c" hashes
        // differently from "a" with "bc". List order also feeds the hash.
        val digest = MessageDigest.getInstance("SHA-256")
            .digest(skillFiles.joinToString("\u0000") { "${it.first}\u0000${it.second}" }.toByteArray())
        // resolveSibling places own-skills beside projectDir rather than inside it. take(16) keeps
        // 64 bits of the digest.
        val dir = projectDir.toAbsolutePath().normalize()
            .resolveSibling("own-skills")
            .resolve(HexFormat.of().formatHex(digest).take(16))
        writeIfChanged(
            dir.resolve(".claude-plugin/plugin.json"),
            Json.write(
                mapOf(
                    "name" to "my-skills",
                    "version" to "1.0.0",
                    "description" to "The person's own skills for a Find Bugs hunt.",
                ),
            ),
        )
        for ((name, text) in skillFiles) {
            writeIfChanged(dir.resolve("skills/$name/SKILL.md"), text)
        }
        return dir
    }

    /** Overwritten only when the content differs, and never through a half-written file. */
    private fun writeIfChanged(path: Path, content: String) {
        // Reading and comparing first skips the write entirely when the content already matches.
        if (Files.isRegularFile(path) && Files.readString(path) == content) return
        // Write aside and move into place so no reader sees a file mid-write. The temp file
        // stays inside the target folder: same file system, so the move is one step.
        val temp = Files.createTempFile(Files.createDirectories(path.parent), path.fileName.toString(), ".tmp")
        Files.writeString(temp, content)
        // If the file system cannot rename atomically, ATOMIC_MOVE makes this throw instead of
        // copying.
        Files.move(
            temp,
            path,
            StandardCopyOption.ATOMIC_MOVE,
            StandardCopyOption.REPLACE_EXISTING,
        )
    }
}
