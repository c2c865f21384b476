/*
 * Starts a FindBugsApp on port 0 and drives it through sendCommand, the path a command-line client
 * takes. Each request carries the arguments, the project folder, optional stdin and the program
 * name fb. The steps share the app's stored knowledge, so learn must come before knowledge and
 * forget.
 */
package app

import java.nio.file.Files
import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import org.junit.jupiter.api.io.TempDir

class MainTest {
    @TempDir
    lateinit var temp: Path

    @Test
    fun `the command client reaches the app started on a free port`() {
        // Port 0 lets the app bind any free port; serve returns the port it took, and the app
        // writes that number to app.port under its home.
        val port = FindBugsApp(temp.resolve("home")).serve(0)
        assertEquals(port.toString(), Files.readString(temp.resolve("home/app.port")))
        val folder = Files.createDirectories(temp.resolve("project"))
        // send returns a pair of a success flag and the output text.
        fun send(vararg args: String, stdin: String? = null) =
            sendCommand(port, CommandRequest(args.toList(), folder.toString(), stdin, "fb"))

        val (guideOk, guide) = send("guide")
        assertTrue(guideOk)
        assertContains(guide, "fb knowledge .")
        assertContains(send("guide", "plan").second, "fb plan . -")

        val facts = """{"facts":[{"key":"onboarding","kind":"ONBOARDING","fact":"A welcome screen comes first."},
            {"key":"app","kind":"APP","fact":"A todo list."}]}"""
        assertTrue(send("learn", ".", "-", stdin = facts).first)
        val known = send("knowledge", ".").second
        assertContains(known, "\"onboarding\"")
        assertContains(known, "\"app\"")
        assertTrue(send("forget", ".", "app").first)
        assertFalse(send("knowledge", ".").second.contains("\"app\""))

        // An unknown command comes back as a false flag with a refusal text, not as an exception.
        val (ok, refusal) = send("fly")
        assertFalse(ok)
        assertContains(refusal, "There is no command `fly`")
    }
}
