/*
 * Holds one reported bug as an immutable record tying it to a run, a flow and a check status, with
 * optional reproduction steps, evidence, fix and requirement link; severity is a plain String
 * whose known values are the companion constants.
 */
package com.altatix.findbugs.issue

import com.altatix.findbugs.requirement.RequirementRef
import com.altatix.findbugs.run.CheckStatus

/**
 * A reported bug, with its expectations, reproduction steps, evidence and optional fix.
 */
data class BugIssue(
    val id: String,
    val root: String,
    val title: String,
    val severity: String,
    val expected: String,
    val actual: String,
    val steps: List<String> = emptyList(),
    val run: String,
    val flow: String,
    val status: CheckStatus,
    val failures: List<String> = emptyList(),
    val pictures: List<String> = emptyList(),
    val log: String? = null,
    val code: List<CodeEvidence> = emptyList(),
    val createdAt: Long = 0,
    val fix: BugFix? = null,
    val requirement: RequirementRef? = null,
) {
    companion object {
        const val HIGH = "high"
        const val MEDIUM = "medium"
        const val LOW = "low"
        /**
         * Keeps the three severity values in order from high to low, so a severity string's
         * position in this list gives its rank.
         */
        val SEVERITIES = listOf(HIGH, MEDIUM, LOW)
    }
}
