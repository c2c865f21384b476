/*
 * Runs Maestro flows and the devices command through FindBugsApp.execute, with maestro and adb
 * linked from scripts in stubs/ into the places the app looks. Before each test, user.home points
 * at a temp folder holding an Android SDK layout and one emulator whose model and package list the
 * tests expect to see. After each test, user.home is put back. Results come back as JSON text that
 * the tests read with Json.mapper.
 */
package app.runner

import app.CommandRequest
import app.FindBugsApp
import com.altatix.client.Json
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.file.Files
import java.nio.file.Path
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.io.TempDir
import tools.jackson.databind.JsonNode

/** Maestro flows run with the `maestro` and `adb` stand-ins of `stubs/`, found where the app looks. */
class MaestroRunnerTest {
    @TempDir
    lateinit var temp: Path
    /**
     * Read once when the instance is built, so restore can put back the value that tools
     * overwrites.
     */
    private val userHome = System.getProperty("user.home")
    private val project get() = temp.resolve("project")

    @BeforeTest
    fun tools() {
        // Maestro where the app installs it; adb where an Android SDK sits in the user's home.
        link(temp.resolve("home/tools/maestro/bin/maestro"), "maestro")
        link(temp.resolve("user/Android/Sdk/platform-tools/adb"), "adb")
        // System.setProperty changes user.home for the whole JVM, which is why restore must run
        // after each test.
        System.setProperty("user.home", temp.resolve("user").toString())
        val device = Files.createDirectories(temp.resolve("user/Android/Sdk/platform-tools/devices/emulator-5554"))
        Files.writeString(device.resolve("model"), "Pixel 7\n")
        // Only com.example.other is listed, so the com.example.app of the blocked test is not
        // installed.
        Files.writeString(device.resolve("packages"), "com.example.other\n")
    }

    @AfterTest
    fun restore() {
        System.setProperty("user.home", userHome)
    }

    @Test
    fun `a web flow passes when its text is on the page and fails with Maestro's failure when not`() {
        // Binds loopback on port 0 so the system picks a free port, read back later from
        // server.address.
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.createContext("/") { exchange ->
            val page = "<html><body><h1>Welcome back</h1></body></html>".toByteArray()
            // For HEAD, -1 tells HttpServer there is no body; other requests get the page's
            // length.
            exchange.sendResponseHeaders(200, if (exchange.requestMethod == "HEAD") -1 else page.size.toLong())
            exchange.responseBody.use { it.write(page) }
        }
        server.start()
        try {
            val url = "http://127.0.0.1:${server.address.port}/"
            // The url header before --- names the page, and launchApp and assertVisible are the
            // two steps that must both complete.
            val passed = run("ok.yaml", "url: $url\n---\n- launchApp\n- assertVisible: Welcome back\n")
            assertEquals("PASSED", passed.path("status").asString())
            assertEquals(List(2) { "COMPLETED" }, passed.path("steps").values().map { it.path("status").asString() })

            val failed = run("missing.yaml", "url: $url\n---\n- launchApp\n- assertVisible: Goodbye\n")
            assertEquals("FAILED", failed.path("status").asString())
            // The failure text starts with the flow's name without .yaml.
            assertEquals("""missing: Assertion is false: "Goodbye" is visible""", failed.path("failures").first().asString())
        } finally {
            // Stopping in finally frees the port even when an assertion fails.
            server.stop(0)
        }
    }

    @Test
    fun `a mobile flow whose app is not on the device is blocked`() {
        val blocked = run("login.yaml", "appId: com.example.app\n---\n- launchApp\n")
        assertEquals("BLOCKED", blocked.path("status").asString())
        assertEquals("`com.example.app` is not installed on Pixel 7. Build and install it there, then run again.",
            blocked.path("error").asString())
    }

    @Test
    fun `devices lists the connected device by its model`() {
        // devices returns a JSON array, and the name comes from the model file written in tools.
        val devices = Json.mapper.readTree(execute("devices"))
        assertEquals("emulator-5554", devices.first().path("id").asString())
        assertEquals("Pixel 7", devices.first().path("name").asString())
    }

    /**
     * Flows are saved under project/.maestro and run by a path relative to the project folder
     * given as ".".
     */
    private fun run(name: String, flow: String): JsonNode {
        Files.writeString(Files.createDirectories(project.resolve(".maestro")).resolve(name), flow)
        return Json.mapper.readTree(execute("run", ".", ".maestro/$name"))
    }

    private fun execute(vararg args: String): String = runBlocking {
        // Each call builds a new app on the same temp/home and creates the project folder if it is
        // missing.
        FindBugsApp(temp.resolve("home")).execute(CommandRequest(args.toList(), Files.createDirectories(project).toString()))
    }

    private fun link(at: Path, standIn: String) {
        // The target is made absolute against the JVM's working directory, where stubs/ is
        // expected, so the link works from any folder.
        Files.createSymbolicLink(Files.createDirectories(at.parent).resolve(at.fileName), Path.of("stubs", standIn).toAbsolutePath())
    }
}
