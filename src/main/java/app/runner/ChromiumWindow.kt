package app.runner

import com.altatix.client.Json
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withTimeoutOrNull

/**
 * A Chromium window a person signs in with, driven over the DevTools protocol: [listEntries]
 * gives the addresses of its pages and [writeFile] writes its storage state (cookies, and the
 * local storage of its page's origin). Both throw [IllegalStateException] once the window is closed.
 */
class ChromiumWindow private constructor(private val process: Process, private val profile: Path, private val port: Int) : ListingSource, AutoCloseable {
    override suspend fun listEntries(): List<String> = onPage { page ->
        page.send("Target.getTargets").path("targetInfos").values()
            .filter { it.path("type").asString("") == "page" }
            .map { it.path("url").asString("") }
    }

    override suspend fun writeFile(target: Path) {
        val state = onPage { page ->
            val cookies = page.send("Storage.getCookies").path("cookies").values().map {
                mapOf(
                    "name" to it.path("name").asString(""),
                    "value" to it.path("value").asString(""),
                    "domain" to it.path("domain").asString(""),
                    "path" to it.path("path").asString("/"),
                    "expires" to it.path("expires").asDouble(-1.0),
                    "httpOnly" to it.path("httpOnly").asBoolean(false),
                    "secure" to it.path("secure").asBoolean(false),
                    "sameSite" to it.path("sameSite").asString("Lax"),
                )
            }
            val storage = page.send("Runtime.evaluate", mapOf("expression" to LOCAL_STORAGE, "returnByValue" to true))
            val origin = Json.mapper.readTree(storage.path("result").path("value").asString("{}"))
            val origins = listOf(origin).filter { YamlLinkParser.isLocalUrl(it.path("origin").asString("")) }
            mapOf("cookies" to cookies, "origins" to origins)
        }
        runInterruptible(Dispatchers.IO) { Files.writeString(target, Json.write(state)) }
    }

    /** Closes the window and deletes its profile. */
    override fun close() {
        process.killTree()
        process.waitFor()
        profile.toFile().deleteRecursively()
    }

    /** Runs [block] on the window's page; a window that is gone throws [IllegalStateException]. */
    private suspend fun <T> onPage(block: suspend (DevToolsPage) -> T): T {
        val page = try {
            DevToolsPage.open(port)
        } catch (_: IOException) {
            null
        } ?: throw IllegalStateException("The sign-in window is closed.")
        return page.use {
            try {
                block(it)
            } catch (e: IOException) {
                throw IllegalStateException("The sign-in window is closed.", e)
            }
        }
    }

    companion object {
        private const val LOCAL_STORAGE =
            "JSON.stringify({origin: location.origin, localStorage: Object.entries(localStorage).map(([name, value]) => ({name, value}))})"

        /**
         * Opens a window of the browser that [browsers] finds at [url], headless when this machine
         * has no display.
         *
         * @throws CheckException 503 if no browser is found or it does not open.
         */
        suspend fun open(browsers: BrowserDriverResolver, url: String): ChromiumWindow {
            val browser = browsers.resolveOffline()?.browser ?: throw CheckException(
                503, "The sign-in window needs Chrome or Chromium, which was not found on this machine. `find-bugs setup` says what to install.")
            val (process, profile) = runInterruptible(Dispatchers.IO) {
                val profile = Files.createTempDirectory("find-bugs-sign-in-")
                val flags = listOf("--remote-debugging-port=0", "--user-data-dir=$profile", "--no-first-run", "--no-default-browser-check",
                    "--disable-background-networking", "--disable-component-update", "--disable-sync", "--disable-quic")
                // Root may not use Chromium's sandbox; a Linux machine with no display gets a window with no screen.
                val noSandbox = if (System.getProperty("user.name") == "root") listOf("--no-sandbox") else emptyList()
                val noDisplay = System.getProperty("os.name").startsWith("Linux") &&
                    System.getenv("DISPLAY").isNullOrEmpty() && System.getenv("WAYLAND_DISPLAY").isNullOrEmpty()
                val headless = if (noDisplay) listOf("--headless", "--disable-gpu") else emptyList()
                try {
                    ProcessBuilder(listOf(browser) + flags + noSandbox + headless + url)
                        .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start() to profile
                } catch (e: IOException) {
                    profile.toFile().deleteRecursively()
                    throw CheckException(503, "The sign-in window could not start `$browser`: ${e.message}. Check that it starts on this machine, then ask again.")
                }
            }
            // The browser writes its DevTools port to its profile once it listens.
            val portFile = profile.resolve("DevToolsActivePort")
            val port = try {
                withTimeoutOrNull(20.seconds) {
                    var port: Int? = null
                    while (port == null && process.isAlive) {
                        delay(100.milliseconds)
                        port = runInterruptible(Dispatchers.IO) { runCatching { Files.readAllLines(portFile).first().toInt() }.getOrNull() }
                    }
                    port
                }
            } catch (e: CancellationException) {
                // A request that ends while the window opens leaves no browser behind.
                ChromiumWindow(process, profile, 0).close()
                throw e
            }
            if (port == null) {
                runInterruptible(Dispatchers.IO) { ChromiumWindow(process, profile, 0).close() }
                throw CheckException(503, "The sign-in window did not open in `$browser`. Check that it starts on this machine, then ask again.")
            }
            return ChromiumWindow(process, profile, port)
        }
    }
}
