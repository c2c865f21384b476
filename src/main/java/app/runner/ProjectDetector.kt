package app.runner

import com.altatix.client.Json
import java.io.IOException
import java.nio.file.Path
import kotlin.io.path.isRegularFile
import kotlin.io.path.readBytes
import tools.jackson.core.JacksonException

/**
 * Detects project type from launch setup: an image name containing
 * `docker`, or a project-file marker walking upward from `dir`. May
 * return null.
 */
object ProjectDetector {
    /** Image first; then the first marker walking up. Without a boundary
     *  that contains `dir`, at most four directories are checked; with
     *  one, up to and including the boundary but never outside. */
    fun detect(
        image: String?,
        dir: Path?,
        boundary: Path?,
    ): String? {
        // The image check runs before any directory is read, so a docker image wins even when the
        // directory holds project markers.
        if (image?.contains("docker", ignoreCase = true) == true) return "docker"
        if (dir == null) return null
        // Normalizing both paths lets startsWith and the equality check below compare like forms,
        // e.g. /w/a/../b against /w/b.
        val start = dir.normalize()
        // A boundary outside the walk never applies — the step limit
        // is used instead.
        val stop = boundary?.normalize()?.takeIf { start.startsWith(it) }
        var current: Path? = start
        var steps = 0
        // Without a boundary, steps runs 0 to 3, so /r/a/b/c/d checks d, c, b and a. With one, the
        // walk ends at the boundary.
        while (current != null && (stop != null || steps <= 3)) {
            detectInDirectory(current)?.let { return it }
            if (current == stop) break
            current = current.parent
            steps++
        }
        return null
    }

    /**
     * First match wins, so order is priority: dependencies listing both next and react yield
     * "next".
     */
    private val jsFrameworkPairs =
        listOf(
            "next" to "next",
            "@angular/core" to "angular",
            "svelte" to "svelte",
            "vue" to "vue",
            "react" to "react",
            "vite" to "vite",
        )

    private val buildFileMarkers =
        listOf(
            "build.gradle.kts" to "gradle",
            "build.gradle" to "gradle",
            "settings.gradle.kts" to "gradle",
            "settings.gradle" to "gradle",
            "pom.xml" to "maven",
            "go.mod" to "go",
            "Cargo.toml" to "cargo",
            "deno.json" to "deno",
            "pyproject.toml" to "python",
            "requirements.txt" to "python",
            "manage.py" to "python",
        )

    private fun detectInDirectory(dir: Path): String? {
        val packageJson = dir.resolve("package.json")
        // A package.json ends the search here even when build files sit beside it, and it always
        // yields at least "node".
        if (packageJson.isRegularFile()) {
            val deps =
                try {
                    val node = Json.mapper.readTree(packageJson.readBytes())
                    listOf("dependencies", "devDependencies")
                        .flatMap { node.path(it).propertyNames() }
                        .toSet()
                } catch (_: IOException) {
                    // An unreadable or malformed package.json still reports "node".
                    emptySet()
                } catch (_: JacksonException) {
                    emptySet()
                }
            return jsFrameworkPairs.firstOrNull { it.first in deps }?.second ?: "node"
        }
        return buildFileMarkers.firstOrNull { dir.resolve(it.first).isRegularFile() }?.second
    }
}
