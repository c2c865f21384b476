/*
 * Installs Maestro and checks that it runs. The install downloads the release zip to a temporary
 * file, unpacks it into a scratch folder, moves its `maestro` folder into place, marks the
 * commands runnable and then requires `isReady`. Blocking steps run on the IO pool, and failures
 * become `InstallFailure` with the status 502 or 500. The `finally` block removes the zip and the
 * scratch folder whether the install succeeded or failed.
 */
package app.runner

import com.altatix.mobilepilot.InstallProgress
import java.io.IOException
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.file.Files
import java.nio.file.Path
import java.util.Comparator
import java.util.concurrent.TimeUnit
import java.util.zip.ZipInputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

/**
 * The Maestro command the app installs under [toolsDir] and runs flows with. [releaseUrl] is the
 * zip it downloads: the setting `FIND_BUGS_MAESTRO_URL`, else Maestro's release on GitHub.
 */
class MaestroTool(
    private val toolsDir: Path,
    private val releaseUrl: String = System.getenv("FIND_BUGS_MAESTRO_URL") ?: RELEASE_URL,
) {
    /** The `maestro` command. */
    val maestroBin: Path get() = toolsDir.resolve("maestro").resolve("bin").resolve("maestro")

    /** Whether [maestroBin] is there and answers `--version`. Blocks. */
    fun isReady(): Boolean {
        // A missing or non-executable file counts as not installed, and nothing is started.
        if (!Files.isExecutable(maestroBin)) return false
        val process = try {
            ProcessBuilder(maestroBin.toString(), "--version").redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD).start()
        } catch (e: IOException) {
            // A command that cannot even be started reads as not ready rather than throwing.
            return false
        }
        // Maestro starts a JVM, which can take a while on a cold machine.
        if (!process.waitFor(60, TimeUnit.SECONDS)) {
            // The process is killed after 60 seconds so the check never outlives its timeout.
            process.destroyForcibly()
            return false
        }
        // Only exit code 0 counts, because the output was discarded and the version text is never
        // compared.
        return process.exitValue() == 0
    }

    /** The name of the Maestro release the app installs, as a person reads it. */
    fun version(): String = "Maestro $VERSION"

    /** Downloads and unpacks Maestro, telling [progress] how far it got. Throws [InstallFailure]. */
    suspend fun download(progress: suspend (InstallProgress) -> Unit) {
        // The zip is a uniquely named file inside `toolsDir`, so it sits on the same disk as the
        // install.
        val zip = runInterruptible(Dispatchers.IO) {
            Files.createDirectories(toolsDir)
            Files.createTempFile(toolsDir, "maestro", ".zip")
        }
        // Unpacking goes to this scratch folder first, so a broken zip fails here before the
        // installed folder is deleted.
        val unpacked = toolsDir.resolve("maestro.unpacking")
        try {
            try {
                val response = runInterruptible(Dispatchers.IO) {
                    HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NORMAL).build()
                        .send(HttpRequest.newBuilder(URI(releaseUrl)).build(), HttpResponse.BodyHandlers.ofInputStream())
                }
                // The body is closed before failing, so the unread response does not hold its
                // connection.
                if (response.statusCode() != 200) {
                    response.body().close()
                    throw InstallFailure(502, "$releaseUrl answered ${response.statusCode()}, so Maestro was not downloaded. Try again later.")
                }
                // Without a Content-Length header, `total` is null and progress has no known end.
                val total = response.headers().firstValueAsLong("content-length").let { if (it.isPresent) it.asLong else null }
                var bytes = 0L
                response.body().use { input ->
                    Files.newOutputStream(zip).use { output ->
                        while (true) {
                            // Each step reads up to 1 shl 20 = 1,048,576 bytes, and each step is
                            // its own interruptible call, so cancelling stops the download between
                            // chunks. For example, 2.5 MiB arrives as 1, 1 and 0.5 MiB, and the
                            // final empty read ends the loop.
                            val chunk = runInterruptible(Dispatchers.IO) { input.readNBytes(1 shl 20).also(output::write) }
                            if (chunk.isEmpty()) break
                            bytes += chunk.size
                            progress(InstallProgress("download", bytes, total))
                        }
                    }
                }
            } catch (e: IOException) {
                // A 502 `InstallFailure` thrown above is not an `IOException`, so it passes
                // through this catch unchanged.
                throw InstallFailure(502, "Maestro could not be downloaded from $releaseUrl: ${e.message ?: "it did not answer"}. Check the connection, then install again.")
            }
            progress(InstallProgress("unpack", 0, null))
            try {
                runInterruptible(Dispatchers.IO) {
                    // Leftovers from an earlier failed unpack are cleared before the new unzip.
                    deleteTree(unpacked)
                    unzip(zip, unpacked)
                    // The release holds one `maestro` folder; it replaces the one installed before.
                    deleteTree(toolsDir.resolve("maestro"))
                    // A zip without a top-level `maestro` folder makes this move throw, which is
                    // reported as an unpack failure.
                    Files.move(unpacked.resolve("maestro"), toolsDir.resolve("maestro"))
                    // A zip keeps no file modes, so the commands are made runnable here.
                    Files.list(maestroBin.parent).use { files -> files.forEach { it.toFile().setExecutable(true) } }
                }
            } catch (e: IOException) {
                throw InstallFailure(502, "The Maestro download could not be unpacked: ${e.message}. Install again.")
            }
            // `isReady` can block for up to 60 seconds, so it runs on the IO pool.
            if (!runInterruptible(Dispatchers.IO) { isReady() }) {
                throw InstallFailure(500, "Maestro was unpacked, but `maestro --version` does not run. It needs Java 17 or later: install it, then install Maestro again.")
            }
        } finally {
            runInterruptible(Dispatchers.IO) {
                Files.deleteIfExists(zip)
                deleteTree(unpacked)
            }
        }
    }

    private fun unzip(zip: Path, into: Path) {
        ZipInputStream(Files.newInputStream(zip)).use { input ->
            while (true) {
                val entry = input.nextEntry ?: break
                // Because `normalize` collapses `..`, an entry such as `../x` resolves outside
                // `into`, is refused and stops the unpack.
                val target = into.resolve(entry.name).normalize()
                if (!target.startsWith(into)) throw IOException("the entry ${entry.name} points outside its folder")
                if (entry.isDirectory) {
                    Files.createDirectories(target)
                } else {
                    Files.createDirectories(target.parent)
                    // `Files.copy` reads only the current entry's bytes from the zip stream.
                    Files.copy(input, target)
                }
            }
        }
    }

    private fun deleteTree(dir: Path) {
        if (!Files.exists(dir)) return
        // In reverse order a path like `a/b` sorts before `a`, so files are deleted before their
        // folders.
        Files.walk(dir).use { paths -> paths.sorted(Comparator.reverseOrder()).forEach(Files::delete) }
    }

    private companion object {
        const val VERSION = "2.4.0"
        const val RELEASE_URL = "https://github.com/mobile-dev-inc/maestro/releases/download/cli-$VERSION/maestro.zip"
    }
}
