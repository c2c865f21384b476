/*
 * Runs the `test` and `result` commands through a FindBugsApp on a project copied from the pytest
 * fixture, parsing each command's output as RunEvidence. It checks a passing file, a failing file,
 * and a path that leaves the folder.
 */
package com.altatix.findbugs.engine

import app.CommandRequest
import app.FindBugsApp
import com.altatix.client.Json
import com.altatix.findbugs.run.CheckStatus
import com.altatix.findbugs.run.RunEvidence
import com.altatix.unittests.report.CaseStatus
import java.nio.file.Files
import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.io.TempDir

/** `test` runs the project's own tests (pytest here) and reads their report; `result` reads the run back. */
class ProjectEngineTest {
    @TempDir
    lateinit var temp: Path

    @Test
    fun `test runs a pytest file and reports its cases`() = runBlocking {
        val project = Files.createDirectories(temp.resolve("project"))
        val fixture = Path.of(javaClass.getResource("/engine/pytest")!!.toURI())
        // Copies the fixture files flat into the project folder.
        Files.list(fixture).use { files -> files.forEach { Files.copy(it, project.resolve(it.fileName)) } }
        // Written beside the project rather than inside it, for the outside-path case at the end.
        Files.writeString(temp.resolve("test_outside.py"), "def test_x():\n    pass\n")
        val app = FindBugsApp(temp.resolve("home"))
        suspend fun send(vararg args: String) =
            Json.mapper.readValue(app.execute(CommandRequest(args.toList(), project.toString())), RunEvidence::class.java)

        val passed = send("test", "test_pass.py")
        assertEquals(CheckStatus.PASSED, passed.status, passed.error)
        assertEquals(listOf("test_add", "test_upper"), passed.cases.map { it.name })
        // Every case passed, and each case names its file relative to the project.
        assertTrue(passed.cases.all { it.status == CaseStatus.PASSED && it.file == "test_pass.py" })
        // The run is saved under home/runs/<id>/run.json, which `result` reads back on the next
        // line.
        assertTrue(Files.isRegularFile(temp.resolve("home/runs/${passed.id}/run.json")))
        assertEquals(CheckStatus.PASSED, send("result", passed.id!!).status)

        val failed = send("test", "test_fail.py")
        assertEquals(CheckStatus.FAILED, failed.status)
        // The one failure names the case and its failed assertion.
        assertContains(failed.failures.single(), "test_sum: assert 2 == 3")

        // A path that climbs out of the folder is not run at all: it comes back BLOCKED with a
        // reason.
        val outside = send("test", "../test_outside.py")
        assertEquals(CheckStatus.BLOCKED, outside.status)
        assertContains(outside.error!!, "is not a file of this folder")
    }
}
