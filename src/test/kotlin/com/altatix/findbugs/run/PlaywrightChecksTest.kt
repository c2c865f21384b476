/*
 * Runs the app's `run` command end to end against a fixture install of Playwright and a local HTTP
 * server, and decodes the JSON it returns into RunEvidence. project builds a folder whose
 * node_modules links to the fixture and whose specs sit under .playwright. spec writes a spec
 * whose header comment names the page. One test passes a spec given on stdin and fails a saved
 * one, and the other points a spec at a port nothing listens on.
 */
package com.altatix.findbugs.run

import app.CommandRequest
import app.FindBugsApp
import com.altatix.client.Json
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.nio.file.Files
import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.io.TempDir

class PlaywrightChecksTest {
    @TempDir
    lateinit var temp: Path

    /** A folder with the fixture's `@playwright/test`, and [specs] under `.playwright/`. */
    private fun project(vararg specs: Pair<String, String>): Path {
        // createDirectories returns the .playwright folder, so its parent is the project.
        val dir = Files.createDirectories(temp.resolve("project/.playwright")).parent
        // The relative fixture path resolves against the working directory, so the tests must
        // start at the project root.
        Files.createSymbolicLink(dir.resolve("node_modules"), Path.of("src/test/resources/playwright/node_modules").toAbsolutePath())
        specs.forEach { (name, text) -> Files.writeString(dir.resolve(".playwright/$name"), text) }
        return dir
    }

    private fun spec(url: String, body: String) =
        "// url: $url\nimport { test, expect } from '@playwright/test';\n\ntest('greets', async ({ page }) => {\n  await page.goto('/');\n$body\n});\n"

    /**
     * App state goes under temp/home. The arguments follow `run`, the project folder is the
     * working directory, and stdin is handed through.
     */
    private fun run(dir: Path, vararg args: String, stdin: String? = null): RunEvidence = runBlocking {
        Json.mapper.readValue(FindBugsApp(temp.resolve("home")).execute(CommandRequest(listOf("run", *args), dir.toString(), stdin)), RunEvidence::class.java)
    }

    @Test
    fun `a spec passes, and one fails with its expectation, line and pictures, against a served page`() {
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { exchange ->
            val page = "<html><body><h1>Hello</h1></body></html>".toByteArray()
            // A length of -1 tells HttpServer that no body follows, which a HEAD reply needs.
            exchange.sendResponseHeaders(200, if (exchange.requestMethod == "HEAD") -1 else page.size.toLong())
            exchange.responseBody.use { it.write(page) }
        }
        server.start()
        try {
            val url = "http://127.0.0.1:${server.address.port}/"
            val dir = project("fails.pw.ts" to spec(url, "  await expect(page.locator('h1')).toHaveText('Goodbye', { timeout: 3000 });"))

            // The path "-" makes the spec come from stdin. The listing below shows this leaves no
            // file behind in .playwright.
            val passed = run(dir, "-", stdin = spec(url, "  await expect(page.locator('h1')).toHaveText('Hello');"))
            assertEquals(CheckStatus.PASSED, passed.status, passed.error)
            assertEquals(url, passed.page)
            assertEquals(listOf("fails.pw.ts"), Files.list(dir.resolve(".playwright")).use { it.map { f -> f.fileName.toString() }.toList() })

            val failed = run(dir, ".playwright/fails.pw.ts")
            assertEquals(CheckStatus.FAILED, failed.status)
            assertContains(failed.failures.single(), "toHaveText")
            assertContains(failed.failures.single(), "(line 6)")
            assertTrue(failed.pictures.any { it.endsWith("test-failed-1.png") } && failed.pictures.any { it.endsWith("screen.jpg") }, "${failed.pictures}")
            assertContains(Files.readString(Path.of(failed.log!!)), "FAILED  Expect \"toHaveText\"")
            assertTrue(failed.server != null)
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun `a spec whose page nobody serves is blocked`() {
        // Binding port 0 and closing at once yields a port that was free a moment ago, so nothing
        // should answer there.
        val port = ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress()).use { it.localPort }
        val dir = project("nobody.pw.ts" to spec("http://127.0.0.1:$port/", ""))
        val blocked = run(dir, ".playwright/nobody.pw.ts")
        assertEquals(CheckStatus.BLOCKED, blocked.status)
        assertContains(blocked.error!!, "Nothing answers at 127.0.0.1:$port")
    }
}
