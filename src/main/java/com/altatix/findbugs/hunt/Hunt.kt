package com.altatix.findbugs.hunt

import com.altatix.findbugs.check.Check
import com.altatix.findbugs.check.CheckState
import com.altatix.findbugs.run.CheckStatus
import app.runner.CheckStateResolver

/**
 * One hunt: its [entries], folded down to the current [plan], and the queries (`lines`, `end`)
 * computed from them on each read.
 */
public data class Hunt(val id: String, val entries: List<HuntEntry> = emptyList()) {
    /** The first entry if it is a [HuntEntry.Started]; null otherwise. */
    public val started: HuntEntry.Started? get() = entries.firstOrNull() as? HuntEntry.Started

    /** The checks of the last [HuntEntry.Planned], or empty if there is none. */
    public val plan: List<Check>
        get() = entries.filterIsInstance<HuntEntry.Planned>().lastOrNull()?.checks ?: emptyList()

    /** Each planned check paired with its folded [CheckState]. */
    public val lines: List<HuntLine>
        get() = plan.map { check ->
            val state = CheckStateResolver.stateOf(check, entries)
            val ran = entries.filterIsInstance<HuntEntry.Ran>()
                .filter { check.id in it.lines() }
            // Entries without a run drop out here but still count toward rewritten, which pairs
            // them in entry order.
            val runs = ran.mapNotNull { it.run }
            val skipped =
                if (state == CheckState.SKIPPED)
                    // Throws if the state is SKIPPED but no Skipped entry names this check. When
                    // several do, the latest one's reason wins.
                    entries.filterIsInstance<HuntEntry.Skipped>().last { it.check == check.id }.why
                else null
            val issues = entries.filterIsInstance<HuntEntry.Reported>()
                .filter { it.check == check.id }
                .map { it.issue }
            // For one test with runs FAILED hash a, FAILED hash b, PASSED hash b, rewritten is 1.
            HuntLine(check, state, runs, skipped, issues, rewritten(ran))
        }

    /** The latest Started, Continued or Ended entry if it is a [HuntEntry.Ended]; null otherwise. */
    public val end: HuntEntry.Ended?
        get() = entries.lastOrNull {
            // Other entry kinds are ignored, so only a later Started or Continued clears an Ended.
            it is HuntEntry.Started || it is HuntEntry.Continued || it is HuntEntry.Ended
        } as? HuntEntry.Ended

    /** The count of planned checks still PLANNED. */
    public val left: Int get() = lines.count { it.state == CheckState.PLANNED }

    /** Per test, counts failed runs whose next run carries a different test hash. */
    private fun rewritten(runs: List<HuntEntry.Ran>): Int =
        runs.groupBy { it.test }.values.sumOf { group ->
            group.zipWithNext().count { (before, after) ->
                before.status == CheckStatus.FAILED && before.testHash != null && after.testHash != null &&
                    before.testHash != after.testHash
            }
        }

    /**
     * The planned checks whose test path, without a leading `./`, is [test] or one of [files]
     * (also compared without a leading `./`).
     */
    public fun linesFor(test: String, files: List<String> = emptyList()): List<Check> {
        // With no files, only test is matched.
        val paths = (files + test).map { it.removePrefix("./") }.toSet()
        // A check with no test path never matches.
        return plan.filter { it.test?.removePrefix("./") in paths }
    }

    /** The planned check with this id, if any. */
    public fun check(id: String?): Check? = id?.let { plan.find { c -> c.id == id } }
}
