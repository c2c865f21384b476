package com.altatix.findbugs.hunt

import com.altatix.findbugs.check.Check
import com.altatix.findbugs.check.CheckState

/**
 * One line of [Hunt.lines]: a planned [check], its folded [state], and what it folds from — the
 * runs that covered it, the reason it was skipped, the issues reported for it, and the count of
 * failed runs of its tests followed by a changed test hash.
 */
public data class HuntLine(
    val check: Check,
    val state: CheckState,
    val runs: List<String> = emptyList(),
    val skipped: String? = null,
    val issues: List<String> = emptyList(),
    val rewritten: Int = 0,
)
