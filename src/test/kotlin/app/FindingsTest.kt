/*
 * Exercises the FindBugsApp command interface end to end. Each test seeds a temporary home and
 * project folder with runs or files, runs commands through execute, and checks the JSON or text
 * they print. It covers issues, requirements, git changes, served origins and saved flows.
 * Refusals surface as CheckException messages.
 */
package app

import app.runner.CheckException
import app.runner.RunStore
import app.runner.canonicalPath
import com.altatix.client.Json
import com.altatix.findbugs.run.CheckStatus
import com.altatix.findbugs.run.RunEvidence
import java.net.ServerSocket
import java.net.URI
import java.nio.file.Files
import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.io.TempDir
import tools.jackson.databind.JsonNode

class FindingsTest {
    /**
     * JUnit gives each test a fresh temp folder, so the lazily built home, folder and app below
     * never share state across tests.
     */
    @TempDir
    lateinit var temp: Path

    private val home by lazy { temp.resolve("home") }
    private val folder by lazy { Files.createDirectories(temp.resolve("project")) }
    /**
     * Built on first use, after temp has been injected; the app keeps its data under home while
     * commands name the project folder.
     */
    private val app by lazy { FindBugsApp(home) }

    /**
     * Every command runs with the project folder as its directory and the same trailing "fb"
     * value; stdin carries the body for commands given "-".
     */
    private fun exec(vararg args: String, stdin: String? = null): String =
        runBlocking { app.execute(CommandRequest(args.toList(), folder.toString(), stdin, "fb")) }

    private fun json(vararg args: String, stdin: String? = null): JsonNode = Json.mapper.readTree(exec(*args, stdin = stdin))

    /**
     * Parent folders are created first, so a nested path such as src/cart.ts is written in one
     * call.
     */
    private fun file(path: String, text: String) = folder.resolve(path).also { Files.createDirectories(it.parent); Files.writeString(it, text) }

    /** A finished run of the folder, as an engine would have left it. */
    private fun run(id: String, status: CheckStatus, flow: String = ".playwright/cart.spec.ts") = runBlocking {
        // The evidence goes through RunStore into home, with root set to the canonical project
        // path so the app ties the run to this folder.
        Files.createDirectories(home.resolve("runs/$id"))
        RunStore(home).writeEvidence(RunEvidence(status, null, flow, id = id, root = canonicalPath(folder), endedAt = 1))
    }

    /**
     * The body is built by plain string joining, so extra must begin with a comma; a key repeated
     * in extra, such as actual, follows the earlier one.
     */
    private fun report(title: String, run: String, extra: String = "") =
        """{"title":"$title","severity":"high","expected":"9.00","actual":"10.00","run":"$run"$extra}"""

    @Test
    fun `an issue is reported, updated by its title, listed and dismissed, and refused on a blocked run or an outside file`() {
        run("run-1", CheckStatus.FAILED)
        run("run-2", CheckStatus.BLOCKED)
        file("src/cart.ts", "export const total = 10\n")
        Files.writeString(temp.resolve("outside.ts"), "x")
        val id = json("issue", ".", "-", stdin = report("Total ignores the discount", "run-1", ""","file":"src/cart.ts","line":1""")).path("id").asString()
        // The title differs only in case and names the same run, yet the first id comes back, so
        // titles match regardless of case; the repeated actual key leaves 11.00 stored, as the
        // listing shows.
        val again = json("issue", ".", "-", stdin = report("total ignores the discount", "run-1", ""","actual":"11.00""""))
        assertEquals(id, again.path("id").asString())
        val listed = json("issues", ".")
        assertEquals(1, listed.size())
        assertEquals("11.00", listed[0].path("actual").asString())
        // run-2 is BLOCKED, so an issue citing it is refused.
        assertContains(assertFailsWith<CheckException> { exec("issue", ".", "-", stdin = report("Blocked", "run-2")) }.message!!, "could not run")
        // ../outside.ts resolves outside the project folder, so it is refused even though the file
        // exists.
        assertContains(assertFailsWith<CheckException> { exec("issue", ".", "-", stdin = report("Outside", "run-1", ""","file":"../outside.ts"""")) }.message!!, "Not a file of this folder")
        assertEquals("Dismissed.", exec("dismiss", ".", id))
        assertEquals(0, json("issues", ".").size())
    }

    @Test
    fun `an issue may cite a quote of a requirement file, and only one that is in it`() {
        run("run-1", CheckStatus.FAILED)
        // The quote checked below spans a line break and indentation, yet "takes off the discount"
        // is accepted, so matching ignores that whitespace; "adds the tax" appears nowhere and is
        // refused.
        file("docs/cart.md", "# Cart\nThe total takes off\n  the discount before tax.\n")
        val id = json("requirements", ".", "add", "Cart totals", "--file", "docs/cart.md").path("id").asString()
        assertEquals("docs/cart.md", json("requirements", ".")[0].path("file").asString())
        val cited = json("issue", ".", "-", stdin = report("No discount", "run-1", ""","requirement":{"id":"$id","quote":"takes off the discount"}"""))
        assertEquals("Cart totals", cited.path("requirement").path("title").asString())
        val refused = assertFailsWith<CheckException> {
            exec("issue", ".", "-", stdin = report("No tax", "run-1", ""","requirement":{"id":"$id","quote":"adds the tax"}"""))
        }
        assertContains(refused.message!!, "The quote is not in the requirement")
    }

    @Test
    fun `changes lists the uncommitted change, and a branch's commit between two branches`() {
        // Runs git in the project with a name and email set for each call, reads all output before
        // waitFor so a full pipe cannot stall the process, and asserts exit code 0.
        fun git(vararg args: String) = assertEquals(0, ProcessBuilder(listOf("git", "-c", "user.name=t", "-c", "user.email=t@t") + args)
            .directory(folder.toFile()).redirectErrorStream(true).start().apply { inputStream.readAllBytes() }.waitFor())
        file("a.txt", "one\n")
        git("init", "-q", "-b", "main")
        git("add", ".")
        git("commit", "-qm", "one")
        git("checkout", "-qb", "feature")
        file("b.txt", "two\n")
        git("add", ".")
        git("commit", "-qm", "two")
        // After two commits on feature, a.txt is edited but not committed, so changes with no
        // branches reports only that edit under WORKTREE, while main against feature shows only
        // b.txt added.
        file("a.txt", "changed\n")
        val uncommitted = json("changes", ".")
        assertEquals("WORKTREE", uncommitted.path("head").path("name").asString())
        assertEquals(listOf("a.txt modified"), uncommitted.path("files").values().map { "${it.path("path").asString()} ${it.path("status").asString()}" })
        val branch = json("changes", ".", "main", "feature")
        assertEquals(listOf("b.txt added"), branch.path("files").values().map { "${it.path("path").asString()} ${it.path("status").asString()}" })
    }

    @Test
    fun `origins finds a server started in the folder`() {
        // Asks the OS for a free port and retries until it is below 49152; the port is released
        // before python binds it.
        val port = generateSequence { ServerSocket(0).use { it.localPort } }.first { it < 49152 }
        val server = ProcessBuilder("python3", "-m", "http.server", port.toString(), "--bind", "127.0.0.1")
            .directory(folder.toFile()).redirectOutput(ProcessBuilder.Redirect.DISCARD).redirectErrorStream(true).start()
        try {
            // Sleeps 100 ms only while the request fails, so the test waits at most about ten
            // seconds for the server to answer.
            repeat(100) { if (runCatching { URI("http://127.0.0.1:$port/").toURL().readBytes() }.isFailure) Thread.sleep(100) }
            // The server's folder is reported relative to the project, hence ".".
            val app = json("origins", ".").first { it.path("port").asInt() == port }
            assertEquals(".", app.path("folder").asString())
            assertContains(app.path("program").asString(), "http.server")
        } finally {
            server.destroy()
        }
    }

    @Test
    fun `flows lists a saved spec and flow by their headers' names, with the spec's last run`() {
        // The spec's header is its leading comment lines and the flow's header is the keys before
        // ---; run-1 uses the default flow path, so it becomes the spec's last run.
        file(".playwright/cart.spec.ts", "// url: http://localhost:3000/cart\n// name: Cart total\nimport { test } from '@playwright/test'\n")
        file(".maestro/sign-in.yaml", "url: http://localhost:3000\nname: Sign in\n---\n- openLink: http://localhost:3000\n")
        run("run-1", CheckStatus.PASSED)
        val flows = json("flows", ".").associateBy { it.path("name").asString() }
        assertEquals(setOf("Cart total", "Sign in"), flows.keys)
        assertEquals("run-1", flows.getValue("Cart total").path("last").path("id").asString())
    }
}
