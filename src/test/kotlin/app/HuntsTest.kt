/*
 * Drives hunts through FindBugsApp commands: starting with options, planning from a JSON plan,
 * skipping lines, following the agent process to its end, and exporting the plugin. Each test
 * builds apps on the same home and folder, with an agent command or null. The two agent tests then
 * poll the hunts listing until the expected end is recorded.
 */
package app

import app.runner.CheckException
import com.altatix.findbugs.FindBugsGuide
import java.nio.file.Files
import java.nio.file.Path
import java.security.MessageDigest
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.io.TempDir

class HuntsTest {
    @TempDir
    lateinit var temp: Path

    /**
     * These are getters, not lazy values: each use recomputes the path, and folder recreates the
     * directory if it is gone.
     */
    private val home get() = temp.resolve("home")
    private val folder get() = Files.createDirectories(temp.resolve("project"))
    /**
     * The plan has two lines, c1 and c2, which the skip, count and refusal tests refer to by id.
     */
    private val plan = """{"checks":[{"id":"c1","change":"Totals round down","level":"UNIT","why":"pure math"},
        {"id":"c2","change":"New colour","level":"UI","why":"only the screen shows it"}]}"""

    private suspend fun FindBugsApp.run(vararg args: String, stdin: String? = null) =
        execute(CommandRequest(args.toList(), folder.toString(), stdin, "fb"))

    @Test
    fun `a started hunt is planned, one line skipped, and hunt shows PLANNED and SKIPPED`() = runBlocking {
        val app = FindBugsApp(home, agentCommand = null)
        val requirement = app.run("requirements", ".", "add", "Login", "-", stdin = "A person signs in with email.")
        // Pulls the requirement id out of the printed JSON text with a regex instead of parsing
        // it.
        val id = Regex("\"id\":\"([^\"]+)\"").find(requirement)!!.groupValues[1]
        val prompt = app.run("start", ".", "test the totals", "--lenses-off", "security", "--requirement", id)
        assertTrue(prompt.startsWith("test the totals"))
        assertContains(prompt, "I turned off security")
        assertContains(prompt, "Start with \"Login\" (`$id`)")
        app.run("plan", ".", "-", stdin = plan)
        app.run("skip", ".", "c2", "no", "browser", "here")
        val lines = app.run("hunt", ".")
        assertContains(lines, "\"id\":\"c1\"")
        assertContains(lines, "\"state\":\"PLANNED\"")
        assertContains(lines, "\"state\":\"SKIPPED\",\"runs\":[],\"skipped\":\"no browser here\"")
        assertEquals(1, Regex("\"id\":").findAll(app.run("hunts", ".")).count())
    }

    @Test
    fun `the agent exiting 0 ends the hunt finished, a failing one interrupted`() = runBlocking {
        // sh receives the prompt as $0 and writes it to prompt.txt; the read below finds that file
        // in the project folder, which is therefore the agent's working directory.
        val started = FindBugsApp(home, "sh -c 'printf %s \"\$0\" > prompt.txt'").run("start", ".", "test the totals")
        assertContains(started, "is going")
        awaitEnd("finished")
        assertTrue(Files.readString(folder.resolve("prompt.txt")).startsWith("test the totals"))

        // A separate app whose agent exits with code 3 continues the hunt, and that non-zero exit
        // ends it interrupted.
        FindBugsApp(home, "sh -c 'exit 3'").run("continue", ".", "the laptop slept")
        awaitEnd("interrupted")
    }

    /**
     * Polls hunts every 50 ms with a fresh app until the end field reads how, and fails after 10
     * seconds.
     */
    private suspend fun awaitEnd(how: String) = withTimeout(10_000) {
        val app = FindBugsApp(home, null)
        while (!app.run("hunts", ".").contains("\"end\":\"$how\"")) delay(50)
    }

    @Test
    fun `plan naming no hunt starts one`() = runBlocking {
        val app = FindBugsApp(home, null)
        assertContains(app.run("plan", ".", "-", stdin = plan), "\"state\":\"PLANNED\"")
        // Both plan lines count as PLANNED, so plan alone created the hunt.
        assertContains(app.run("hunts", "."), "\"states\":{\"PLANNED\":2}")
    }

    @Test
    fun `skip of a line the plan lacks is refused`() = runBlocking {
        val app = FindBugsApp(home, null)
        app.run("plan", ".", "-", stdin = plan)
        val refusal = assertFailsWith<CheckException> { app.run("skip", ".", "c9", "not needed") }
        // c9 is not in the plan, so the refusal carries code 404 and names the lines that exist.
        assertEquals(404, refusal.code)
        assertContains(refusal.message, "Its lines are c1, c2.")
    }

    @Test
    fun `the plugin export writes the manifest, every skill with its front matter, and own skills under their hash`() = runBlocking {
        val text = "---\nname: My Checks\ndescription: Use when you plan.\n---\nLook at the totals.\n"
        Files.writeString(folder.resolve("mine.md"), text)
        val written = FindBugsApp(home, null).run("plugin", ".", "--skill", "mine.md")
        val plugin = home.resolve("plugin")
        assertContains(Files.readString(plugin.resolve(".claude-plugin/plugin.json")), "\"name\":\"find-bugs\"")
        for (skill in FindBugsGuide.skills) {
            assertTrue(Files.readString(plugin.resolve("skills/$skill/SKILL.md")).startsWith("---\nname: $skill\n"), skill)
        }
        // Own skills are stored under the first 16 hex digits of a SHA-256 over the slugged name,
        // a NUL byte and the full file text; "My Checks" becomes my-checks.
        val hash = MessageDigest.getInstance("SHA-256").digest("my-checks\u0000$text".toByteArray())
            .joinToString("") { "%02x".format(it) }.take(16)
        val own = home.resolve("own-skills/$hash")
        assertContains(written, own.toString())
        assertTrue(Files.isRegularFile(own.resolve(".claude-plugin/plugin.json")))
        assertEquals(text, Files.readString(own.resolve("skills/my-checks/SKILL.md")))
    }
}
