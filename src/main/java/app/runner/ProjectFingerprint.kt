package app.runner

import com.altatix.findbugs.engine.TestRef

import java.io.IOException
import java.nio.file.Files
import java.nio.file.InvalidPathException
import java.nio.file.Path
import java.security.MessageDigest

/**
 * A SHA-256 content fingerprint of a test: the draft source, the saved file,
 * or the sorted names and contents of a project's files.
 */
object ProjectFingerprint {

    /** Null when a file of the test cannot be read. */
    fun fingerprint(root: Path, ref: TestRef): String? {
        val digest = MessageDigest.getInstance("SHA-256")
        when (ref) {
            is TestRef.Project -> {
                // Normalised, sorted names make the hash independent of listing order and of a
                // leading './'.
                ref.files.map { it.trim().removePrefix("./") }.sorted().forEach { file ->
                    digest.update(file.toByteArray())
                    // This returns from fingerprint itself, so one unreadable file makes the whole
                    // result null.
                    digest.update(readProjectFile(root, file) ?: return null)
                }
            }
            is TestRef.Saved -> {
                digest.update(readProjectFile(root, ref.path) ?: return null)
            }
            is TestRef.Draft -> {
                digest.update(ref.source.toByteArray())
            }
        }
        // 64 lowercase hex characters.
        return digest.digest().joinToString("") { "%02x".format(it) }
    }

    /** Reads a regular file under [root]; null when it is missing, unreadable or outside [root]. */
    private fun readProjectFile(root: Path, name: String): ByteArray? {
        return try {
            val base = root.toAbsolutePath().normalize()
            val file = base.resolve(name.trim().removePrefix("./")).normalize()
            // Both paths are normalised first, so a '../' name cannot resolve outside root.
            if (!file.startsWith(base) || !Files.isRegularFile(file)) return null
            Files.readAllBytes(file)
        } catch (_: IOException) {
            null
        } catch (_: InvalidPathException) {
            null
        }
    }
}
