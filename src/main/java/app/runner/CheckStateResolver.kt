/*
 * Derives one checklist state from the ordered hunt entries that mention a check, treating the
 * last entry as deciding.
 */
package app.runner

import com.altatix.findbugs.check.Check
import com.altatix.findbugs.check.CheckState
import com.altatix.findbugs.hunt.HuntEntry
import com.altatix.findbugs.run.CheckStatus

/** Folds a check's run history into the state drawn in the checklist. */
object CheckStateResolver {
    fun stateOf(
        check: Check,
        entries: List<HuntEntry>,
    ): CheckState {
        val runs =
            entries.filter {
                // A Ran entry matches when the check id appears in its lines. A Skipped entry
                // matches only on its check field.
                it is HuntEntry.Ran && check.id in it.lines() || it is HuntEntry.Skipped && it.check == check.id
            }
        val latest = runs.lastOrNull() ?: return CheckState.PLANNED
        // A skip entered after runs overrides their results.
        if (latest is HuntEntry.Skipped) return CheckState.SKIPPED
        val ran = runs.filterIsInstance<HuntEntry.Ran>()
        // This list is never empty here, because the latest entry is a Ran.
        val last = ran.last()
        return when (last.status) {
            CheckStatus.PASSED -> CheckState.WORKS
            CheckStatus.BLOCKED -> CheckState.BLOCKED
            CheckStatus.FAILED -> {
                // An earlier pass of the same test makes the failure flaky rather than broken.
                val sameTest = ran.dropLast(1).filter { it.test == last.test }
                if (sameTest.any { it.status == CheckStatus.PASSED }) CheckState.FLAKY else CheckState.BROKEN
            }
        }
    }
}
