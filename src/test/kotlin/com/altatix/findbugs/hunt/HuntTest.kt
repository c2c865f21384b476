/*
 * Checks how a Hunt reads its ordered entries: it folds the last plan into one line per check,
 * works out whether and how the hunt ended, and matches checks to test paths. The three shared
 * checks differ on purpose. c1's test path starts with "./", c2's does not, and c3 has none.
 */
package com.altatix.findbugs.hunt

import com.altatix.findbugs.check.Check
import com.altatix.findbugs.check.CheckState
import com.altatix.findbugs.run.CheckStatus.FAILED
import com.altatix.findbugs.run.CheckStatus.PASSED
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

class HuntTest {
    private val c1 = Check("c1", test = "./e2e/cart.spec.ts")
    private val c2 = Check("c2", test = "src/total.test.ts")
    private val c3 = Check("c3")

    @Test
    fun `lines fold each line of the last plan with its runs, latest skip, issues and rewritten tests, and left counts the planned`() {
        // Only the later Planned counts, so "old" gets no line. A Ran may name its check through
        // check or through checks, and both forms reach c1.
        val hunt = Hunt("h", listOf(
            HuntEntry.Started(root = "/p"),
            HuntEntry.Planned(checks = listOf(Check("old"))),
            HuntEntry.Planned(checks = listOf(c1, c2, c3)),
            HuntEntry.Ran(run = "r1", test = "t", check = "c1", status = FAILED, testHash = "a"),
            HuntEntry.Ran(run = "r2", test = "t", checks = listOf("c1"), status = FAILED, testHash = "b"),
            HuntEntry.Ran(run = null, test = "t", check = "c1", status = PASSED, testHash = "b"),
            HuntEntry.Ran(run = "r4", test = "u", check = "c1", status = FAILED, testHash = null),
            HuntEntry.Ran(run = "r5", test = "u", check = "c1", status = PASSED, testHash = "z"),
            HuntEntry.Skipped(check = "c2", why = "first"),
            HuntEntry.Skipped(check = "c2", why = "no browser"),
            HuntEntry.Reported(issue = "i1", check = "c1"),
        ))
        // c1 keeps the runs that have an id, in order, and leaves out the one whose run is null.
        // Its last Ran passed, so it WORKS, and i1 is its issue. c2 keeps only its later skip
        // reason. c3 saw nothing and stays PLANNED.
        assertEquals(listOf(
            HuntLine(c1, CheckState.WORKS, listOf("r1", "r2", "r4", "r5"), null, listOf("i1"), 1),
            HuntLine(c2, CheckState.SKIPPED, skipped = "no browser"),
            HuntLine(c3, CheckState.PLANNED),
        ), hunt.lines)
        assertEquals(1, hunt.left)
    }

    @Test
    fun `end is the last Ended unless a later Started or Continued reopened the hunt`() {
        val ended = HuntEntry.Ended(how = HuntEntry.INTERRUPTED)
        // With no Ended there is no end. A Ran after Ended leaves the hunt ended, but a Continued
        // reopens it.
        assertNull(Hunt("h", listOf(HuntEntry.Started())).end)
        assertEquals(ended, Hunt("h", listOf(HuntEntry.Started(), ended, HuntEntry.Ran(status = PASSED))).end)
        assertNull(Hunt("h", listOf(HuntEntry.Started(), ended, HuntEntry.Continued())).end)
    }

    @Test
    fun `linesFor matches test paths with or without a leading dot-slash, against the test and the files`() {
        val hunt = Hunt("h", listOf(HuntEntry.Planned(checks = listOf(c1, c2, c3))))
        assertEquals(listOf(c1), hunt.linesFor("e2e/cart.spec.ts"))
        // Neither the test path nor the first file matches literally. Yet "./src/total.test.ts"
        // finds c2 and "e2e/cart.spec.ts" finds c1, and the result follows plan order, not file
        // order.
        assertEquals(listOf(c1, c2), hunt.linesFor("./other.ts", listOf("./src/total.test.ts", "e2e/cart.spec.ts")))
        assertEquals(emptyList(), hunt.linesFor("other.ts"))
    }
}
