package app.runner

import com.altatix.client.Json
import com.altatix.findbugs.setup.BrowserState
import com.altatix.process.ProcessSpec
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.util.zip.ZipFile
import kotlin.io.path.createDirectories
import kotlin.io.path.isExecutable
import kotlin.io.path.name
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible
import tools.jackson.core.JacksonException
import tools.jackson.databind.JsonNode

/**
 * Finds a Chrome browser and driver pair by running Selenium Manager and reading back the
 * paths it resolved.
 *
 * The platform's selenium-manager binary is unpacked from the selenium-manager jar under
 * [seleniumHome]/lib into [cacheRoot]/bin the first time it is needed and reused after that.
 */
class BrowserDriverResolver(
    private val cacheRoot: Path,
    private val seleniumHome: Path,
    private val runner: ProcessRunner = ProcessOptions(),
) {
    /**
     * Resolves the pair with Selenium Manager in offline mode. Null when the manager cannot
     * be found, started, or answers something unexpected.
     */
    suspend fun resolveOffline(): BrowserState? = runManager(
        arguments = listOf("--offline"),
        timeoutSeconds = 15,
    )

    /**
     * Resolves the pair for the installed Chrome, letting Selenium Manager fetch a driver
     * when needed.
     *
     * Throws [CheckException] with 502 when no driver could be resolved.
     */
    suspend fun resolveBrowser(): BrowserState {
        val state = runManager(
            arguments = listOf("--avoid-browser-download"),
            timeoutSeconds = 180,
        )
        // A failed run (null state) and a missing driver both end in 502; a null browser path
        // alone does not.
        if (state?.driver == null) {
            throw CheckException(
                502,
                "A ChromeDriver for this machine's Chrome could not be fetched. Check the network and try again.",
            )
        }
        return state
    }

    private suspend fun runManager(arguments: List<String>, timeoutSeconds: Long): BrowserState? {
        // Listing and unzipping block, so they run on the IO dispatcher, where cancellation
        // interrupts them.
        val binary = runInterruptible(Dispatchers.IO) { locateManagerBinary() } ?: return null
        val command = listOf(
            binary.toString(),
            "--browser", "chrome",
            "--output", "json",
            "--avoid-stats",
        ) + arguments
        return try {
            val result = runner.run(ProcessSpec(command), timeoutSeconds.toDuration(DurationUnit.SECONDS))
            // A missing "result" yields a missing node, so both paths come back null instead of
            // throwing.
            val node = Json.mapper.readTree(result.output).path("result")
            // Checking the paths touches the file system, so it also runs off the caller's thread.
            runInterruptible(Dispatchers.IO) { node.toBrowserState() }
        } catch (expected: ProcessException.ManagerStartError) {
            System.err.println("The driver manager could not be started ($expected)")
            null
        } catch (expected: ProcessException.ManagerOutputError) {
            null
        } catch (expected: JacksonException) {
            System.err.println("The driver manager answered something unexpected ($expected)")
            null
        }
    }

    /** Pulls the real selenium-manager tool out of the selenium-manager jar, caching it once. */
    private fun locateManagerBinary(): Path? {
        val libDir = seleniumHome.resolve("lib")
        val source = try {
            if (!Files.isDirectory(libDir)) return null
            // Files.list must be closed, hence use; when several jars match, the one picked
            // follows directory listing order.
            Files.list(libDir).use { stream -> stream.filter { it.isManagerJar() }.findFirst().orElse(null) }
        } catch (expected: IOException) {
            null
        } ?: return null

        val os = System.getProperty("os.name").lowercase()
        val arch = System.getProperty("os.arch").lowercase()
        // Any Linux arch other than these two falls back to the x86_64 binary.
        val isArm = arch == "aarch64" || arch == "arm64"
        val (platform, executable) = when {
            os.contains("mac") -> "macos" to "selenium-manager"
            os.contains("win") -> "windows" to "selenium-manager.exe"
            else -> (if (isArm) "linux-arm64" else "linux-x86_64") to "selenium-manager"
        }

        // The cache directory is named after the jar, so a different selenium-manager-*.jar
        // unpacks into its own folder instead of reusing an older binary; e.g.
        // bin/selenium-manager-X/selenium-manager.
        val target = cacheRoot.resolve("bin").resolve(source.name.removeSuffix(".jar")).resolve(executable)
        // Only an executable file counts as cached, so a copy that never got its executable bit is
        // unpacked again.
        if (target.isExecutable()) return target

        return try {
            ZipFile(source.toFile()).use { zip ->
                val entry = zip.getEntry("org/openqa/selenium/manager/$platform/$executable") ?: return null
                target.parent.createDirectories()
                zip.getInputStream(entry).use { input ->
                    Files.copy(input, target, StandardCopyOption.REPLACE_EXISTING)
                }
            }
            target.toFile().setExecutable(true, /* ownerOnly = */ true)
            target
        } catch (expected: IOException) {
            System.err.println("The driver manager could not be unpacked ($expected)")
            null
        }
    }

    private companion object {
        fun JsonNode.toBrowserState() = BrowserState(existingPath("browser_path"), existingPath("driver_path"))

        /** A blank or missing field, or a path to no regular file, counts as unresolved. */
        fun JsonNode.existingPath(field: String): String? =
            path(field).asString("").trim().takeIf { it.isNotEmpty() && Files.isRegularFile(Path.of(it)) }

        fun Path.isManagerJar() = name.startsWith("selenium-manager-") && name.endsWith(".jar")
    }
}
