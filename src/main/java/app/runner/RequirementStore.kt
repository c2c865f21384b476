package app.runner

import com.altatix.client.Json
import com.altatix.findbugs.requirement.Requirement
import java.io.IOException
import java.net.HttpURLConnection
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import tools.jackson.core.JacksonException
import tools.jackson.core.type.TypeReference

/**
 * The requirements a person gave for a folder, kept under [root] beside the folder's issues:
 * `requirements/<hash(folder)>/requirements.json`, oldest first. A requirement names a file of
 * the folder, read where it is, or holds its own text.
 */
class RequirementStore(private val root: Path) {
    // Held around read-and-write, so two adds at once both stay.
    private val lock = Mutex()

    /** The requirements of the folder at [path], oldest first. */
    suspend fun requirements(path: Path): List<Requirement> = runInterruptible(Dispatchers.IO) { read(path) }

    /** The requirement of the folder at [path] with the id [id], or null when it has none. */
    suspend fun requirement(path: Path, id: String): Requirement? = requirements(path).firstOrNull { it.id == id }

    /**
     * Adds a requirement with [title] to the folder at [path]: either [file], a file of the folder
     * given as a path from its top, or [text]. Returns it with its new id.
     */
    suspend fun add(path: Path, title: String, file: String?, text: String?): Requirement = lock.withLock { runInterruptible(Dispatchers.IO) {
        if (title.isBlank()) fail("A requirement needs a title: what it is about, in a few words.")
        if ((file == null) == (text.isNullOrBlank())) fail("Give the requirement's words: `--file <file of the folder>`, or its text on standard input after `-`.")
        val kept = file?.let { relativeFile(path, it) ?: fail("`$it` is not a file of this folder. Give it as a path from the folder's top.") }
        val requirement = Requirement(
            id = UUID.randomUUID().toString().take(ID_LENGTH),
            title = title.trim(),
            file = kept,
            text = text?.takeIf { kept == null }?.trim(),
            addedAt = System.currentTimeMillis(),
        )
        val dir = Files.createDirectories(storageDir(path))
        // Write-then-rename, so no reader sees a half-written file.
        val temp = Files.createTempFile(dir, "requirements", ".json.tmp")
        Files.writeString(temp, Json.write(read(path) + requirement))
        Files.move(temp, dir.resolve(FILE), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
        requirement
    } }

    /**
     * Whether [quote] is in the words of [requirement]: true when it is, false when the words
     * can be read and it is not, null when the words cannot be read. Runs of white space count
     * as one space. Blocking: call it off the main thread.
     */
    fun quoteMatches(path: Path, requirement: Requirement, quote: String): Boolean? {
        val words = requirement.text ?: requirement.file?.let { file ->
            try {
                val target = relativeFile(path, file)?.let { path.toRealPath().resolve(it) } ?: return null
                // A file that is not UTF-8 text, such as a PDF, fails to read and cannot be judged.
                if (Files.size(target) > MAX_FILE_BYTES) null else Files.readString(target)
            } catch (e: IOException) {
                null
            }
        } ?: return null
        return collapse(quote) in collapse(words)
    }

    private fun collapse(text: String): String = text.trim().replace(WHITE_SPACE, " ")

    /** [file] as a path from the top of the folder at [path] when it is a regular file inside it, else null. */
    private fun relativeFile(path: Path, file: String): String? {
        val realRoot = try {
            path.toRealPath()
        } catch (e: IOException) {
            return null
        }
        val target = runCatching { realRoot.resolve(file.trim()).normalize() }.getOrNull() ?: return null
        if (file.isBlank() || !target.startsWith(realRoot) || !Files.isRegularFile(target)) return null
        return realRoot.relativize(target).joinToString("/")
    }

    private fun read(path: Path): List<Requirement> {
        val file = storageDir(path).resolve(FILE)
        if (!Files.isRegularFile(file)) return emptyList()
        // An unreadable store reads as an empty one.
        return try {
            Json.mapper.readValue(Files.readString(file), REQUIREMENTS_TYPE)
        } catch (_: IOException) {
            emptyList()
        } catch (_: JacksonException) {
            emptyList()
        }
    }

    private fun storageDir(path: Path): Path = root.resolve("requirements").resolve(folderName(canonicalPath(path)))

    private fun fail(message: String): Nothing = throw CheckException(HttpURLConnection.HTTP_BAD_REQUEST, message)

    private companion object {
        const val FILE = "requirements.json"
        const val ID_LENGTH = 8
        /** Largest requirement file read to check a quote. */
        const val MAX_FILE_BYTES = 4L * 1024 * 1024
        val WHITE_SPACE = Regex("\\s+")
        val REQUIREMENTS_TYPE = object : TypeReference<List<Requirement>>() {}
    }
}
