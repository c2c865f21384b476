/*
 * Sends test commands through FindBugsApp.execute and checks how --check values are matched
 * against the stored plan. Refusals surface as CheckException with a code and a message. A call
 * whose --check is accepted fails later with the refusal about naming test files, which the test
 * uses as the sign that the check lines passed.
 */
package app.runner

import app.CommandRequest
import app.FindBugsApp
import java.nio.file.Files
import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.io.TempDir

class CheckCoordinatorTest {
    @TempDir
    lateinit var temp: Path

    @Test
    fun `--check must name lines of the current plan, and no --check asks for no plan`() = runBlocking {
        val app = FindBugsApp(temp.resolve("home"), agentCommand = null)
        val folder = Files.createDirectories(temp.resolve("project")).toString()
        suspend fun run(vararg args: String, stdin: String? = null) = app.execute(CommandRequest(args.toList(), folder, stdin, "fb"))
        suspend fun refusal(vararg args: String) = assertFailsWith<CheckException> { run(*args) }
        // Past the check lines, `test` with no files is refused for its own reason.
        val passed = "Name the test files"
        assertContains(refusal("test", ".").message, passed)
        // With no plan, any --check is refused with 404; the message repeats the ids trimmed and
        // joined by commas.
        val noPlan = refusal("test", ".", "--check", "c1, c2")
        assertEquals(404, noPlan.code)
        assertContains(noPlan.message, "There is no plan yet, so `--check c1,c2` names no line.")
        run("plan", ".", "-", stdin = """{"checks":[{"id":"c1","change":"a"},{"id":"c2","change":"b"}]}""")
        // Blanks and empty items are dropped, each unknown id is named once in first-seen order
        // (c9, then c8), and the known c1 is not mentioned.
        val unknown = refusal("test", ".", "--check", " c9, c1,,c8,c9 ")
        assertEquals(404, unknown.code)
        assertEquals("The plan has no line c9, c8. Its lines are c1, c2.", unknown.message)
        // The ids need not follow the plan's order.
        assertContains(refusal("test", ".", "--check", "c2,c1").message, passed)
    }
}
