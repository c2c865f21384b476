/*
 * Turns a path into a string key, resolving symlinks when the path exists on disk.
 */
package app.runner

import java.io.IOException
import java.security.MessageDigest
import java.nio.file.Path

/**
 * The one canonical spelling of a project path.
 *
 * Symbolic links are resolved so one key means one project; when the path cannot be
 * resolved, the absolute normalized path is used instead.
 */
object CanonicalPaths {
    fun canonicalPath(path: Path): String =
        try {
            path.toRealPath().toString()
        } catch (e: IOException) {
            // toRealPath throws when the path is missing, so symlinks stay unresolved on this branch.
            path.toAbsolutePath().normalize().toString()
        }
}

/** The same as [CanonicalPaths.canonicalPath]. */
fun canonicalPath(path: Path): String = CanonicalPaths.canonicalPath(path)

/** A folder's directory name under the data home: the first 8 bytes of the SHA-256 of [canonicalRoot], in hex. */
fun folderName(canonicalRoot: String): String =
    MessageDigest.getInstance("SHA-256").digest(canonicalRoot.toByteArray(Charsets.UTF_8))
        .take(8).joinToString("") { "%02x".format(it) }
