package com.altatix.findbugs.issue

import com.altatix.findbugs.requirement.RequirementRef

/**
 * A structured bug report. [file], [line], [fix] and [requirement] are optional hints.
 */
data class IssueReport(
    val title: String = "",
    val severity: String = "medium",
    val expected: String = "",
    val actual: String = "",
    val steps: List<String> = emptyList(),
    val run: String = "",
    val flow: String? = null,
    val code: List<CodeEvidence> = emptyList(),
    val file: String? = null,
    val line: Int? = null,
    val fix: BugFix? = null,
    val requirement: RequirementRef? = null
)
