/*
 * Checks how CheckStateResolver.stateOf folds a list of hunt entries into one state for check c1.
 * Entries for other lines are ignored, and the last entry for c1 decides. A FAILED run after a
 * PASSED run of the same test file reads as FLAKY instead of BROKEN, and a Skipped entry counts
 * only when it names c1.
 */
package app.runner

import com.altatix.findbugs.check.Check
import com.altatix.findbugs.check.CheckState
import com.altatix.findbugs.hunt.HuntEntry
import com.altatix.findbugs.run.CheckStatus
import kotlin.test.Test
import kotlin.test.assertEquals

class CheckStateResolverTest {
    /**
     * Builds a run of one test file that covers the given lines; the defaults give a.spec.ts on
     * c1.
     */
    private fun ran(status: CheckStatus, test: String = "a.spec.ts", line: String = "c1") =
        HuntEntry.Ran(test = test, status = status, checks = listOf(line))

    private fun state(vararg entries: HuntEntry) = CheckStateResolver.stateOf(Check("c1"), entries.toList())

    @Test
    fun `the latest run of the line decides, and an earlier pass of the same test makes a failure flaky`() {
        assertEquals(CheckState.PLANNED, state(ran(CheckStatus.PASSED, line = "c2")))
        // This pass ties to c1 through check rather than through a checks list, and it still
        // counts as the latest run of c1.
        assertEquals(CheckState.WORKS, state(ran(CheckStatus.FAILED), HuntEntry.Ran(check = "c1", status = CheckStatus.PASSED)))
        // The earlier pass was of b.spec.ts, not the failing a.spec.ts, so the failure stays
        // BROKEN.
        assertEquals(CheckState.BROKEN, state(ran(CheckStatus.PASSED, test = "b.spec.ts"), ran(CheckStatus.FAILED)))
        assertEquals(CheckState.FLAKY, state(ran(CheckStatus.PASSED), ran(CheckStatus.FAILED)))
        // A BLOCKED run decides even after an earlier pass of the same test.
        assertEquals(CheckState.BLOCKED, state(ran(CheckStatus.PASSED), ran(CheckStatus.BLOCKED)))
    }

    @Test
    fun `a skip after runs overrides them, a run after the skip overrides it, and another line's skip counts for nothing`() {
        assertEquals(CheckState.SKIPPED, state(ran(CheckStatus.FAILED), HuntEntry.Skipped(check = "c1", why = "no browser")))
        assertEquals(CheckState.WORKS, state(HuntEntry.Skipped(check = "c1"), ran(CheckStatus.PASSED)))
        assertEquals(CheckState.BROKEN, state(ran(CheckStatus.FAILED), HuntEntry.Skipped(check = "c2")))
    }
}
