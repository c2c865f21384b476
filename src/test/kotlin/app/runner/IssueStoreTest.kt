/*
 * Exercises IssueStore.reportIssue for the project folder, with one failed run, run-1, recorded
 * for it. Each report cites run-1 and changes only the fix or the code locations. Bad ones are
 * refused with code 400, and kept ones come back with their paths and notes normalized.
 */
package app.runner

import com.altatix.findbugs.issue.BugFix
import com.altatix.findbugs.issue.CodeEvidence
import com.altatix.findbugs.issue.FixEdit
import com.altatix.findbugs.issue.IssueReport
import com.altatix.findbugs.run.CheckStatus
import com.altatix.findbugs.run.RunEvidence
import java.nio.file.Files
import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.io.TempDir

class IssueStoreTest {
    @TempDir
    lateinit var temp: Path

    private val home by lazy { temp.resolve("home") }
    private val folder by lazy { Files.createDirectories(temp.resolve("project")) }
    /**
     * A separate RunStore on the same home is used in setUp; it is the shared folder that lets the
     * store find run-1.
     */
    private val store by lazy { IssueStore(home, RunStore(home)) }

    private fun report(fix: BugFix? = null, code: List<CodeEvidence> = emptyList()) = runBlocking {
        store.reportIssue(folder, IssueReport("Total is wrong", "high", "9.00", "10.00", run = "run-1", fix = fix, code = code))
    }

    private fun refused(fix: BugFix? = null, code: List<CodeEvidence> = emptyList()): String =
        assertFailsWith<CheckException> { report(fix, code) }.also { assertEquals(400, it.code) }.message

    private fun setUp() = runBlocking {
        Files.createDirectories(folder.resolve("src"))
        // aaa holds aa twice, overlapping, which the count-of-two refusal below relies on.
        Files.writeString(folder.resolve("src/cart.ts"), "const total = 10\nconst aaa = 1\n")
        // outside.ts sits one level above the folder and holds the same text, so only its place
        // gets it refused.
        Files.writeString(temp.resolve("outside.ts"), "const total = 10\n")
        Files.createDirectories(home.resolve("runs/run-1"))
        // The canonical path of the folder ties run-1 to it.
        RunStore(home).writeEvidence(RunEvidence(CheckStatus.FAILED, null, "cart.spec.ts", id = "run-1", root = canonicalPath(folder)))
    }

    @Test
    fun `a fix is kept only when each edit finds its text exactly once in a file of the folder`() {
        setUp()
        fun fix(vararg edits: FixEdit) = BugFix("Round down", edits.toList())
        val good = FixEdit("src/cart.ts", "total = 10", "total = 9")
        assertContains(refused(fix()), "A `fix` needs `edits`")
        // Edits are numbered from 1, and the message names the second edit, which leaves the
        // folder.
        assertContains(refused(fix(good, FixEdit("../outside.ts", "total", "sum"))), "Fix edit 2: `../outside.ts` is not a file of this folder.")
        assertContains(refused(fix(FixEdit("src/cart.ts", "", "x"))), "Fix edit 1 needs `find`")
        assertContains(refused(fix(FixEdit("src/cart.ts", "aaa", "aaa"))), "Fix edit 1 changes nothing")
        // Overlapping matches count: aa is found at two places inside aaa.
        assertContains(refused(fix(FixEdit("src/cart.ts", "aa", "b"))), "Fix edit 1: `find` is in `src/cart.ts` 2 times.")
        assertContains(refused(fix(FixEdit("src/cart.ts", "total = 11", "x"))), "Fix edit 1: `find` is not in `src/cart.ts`.")
        // Blanks, ./ and src/.. are removed, so the kept fix equals the one with the plain path
        // src/cart.ts.
        val kept = report(fix(good.copy(file = " ./src/../src/cart.ts ")))
        assertEquals(BugFix("Round down", listOf(good)), kept.fix)
    }

    @Test
    fun `code locations are refused together when outside the folder, and otherwise kept once per file and line`() {
        setUp()
        // All three bad paths are named in one message: one outside the folder, one missing and
        // one a directory.
        assertContains(refused(code = listOf(CodeEvidence("../outside.ts"), CodeEvidence("src/none.ts"), CodeEvidence("src"))),
            "Not files of this folder: `../outside.ts`, `src/none.ts`, `src`.")
        val code = listOf(CodeEvidence("./src/cart.ts", 2, " rounds "), CodeEvidence("src/cart.ts", 2, "again"), CodeEvidence(" "), CodeEvidence("src/cart.ts", 0, " "))
        assertEquals(listOf(CodeEvidence("src/cart.ts", 2, "rounds"), CodeEvidence("src/cart.ts")), report(code = code).code)
    }
}
