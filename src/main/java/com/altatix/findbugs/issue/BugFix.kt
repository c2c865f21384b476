package com.altatix.findbugs.issue

/**
 * A fix for a bug: a summary, the edits it consists of and what was applied.
 */
data class BugFix(
    val summary: String = "",
    val edits: List<FixEdit> = emptyList(),
    val applied: List<String> = emptyList(),
)
