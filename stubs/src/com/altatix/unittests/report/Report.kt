/*
 * Stand-in for the maker's test-report types: plain data.
 */
package com.altatix.unittests.report

import com.altatix.runner.toolchain.TestCommand
import java.nio.file.Path

/** One command that ran: where, where its reports went, and what it printed. */
data class TestRun(val command: TestCommand, val project: Path, val reports: Path, val startedAt: Long, val output: String)

/** The cases read from a run's reports, the report [files] read, and their tally. */
data class TestResults(val cases: List<TestCase>, val files: List<String>, val tally: TestTally) {
    operator fun plus(other: TestResults) = TestResults(cases + other.cases, files + other.files, tally + other.tally)
}

/** One test case and how it ended. */
data class TestCase(
    val suite: String = "",
    val name: String = "",
    val file: String? = null,
    val status: CaseStatus = CaseStatus.PASSED,
    val message: String? = null,
)

/** How many cases passed, failed and were skipped. */
data class TestTally(val passed: Int = 0, val failed: Int = 0, val skipped: Int = 0) {
    operator fun plus(other: TestTally) = TestTally(passed + other.passed, failed + other.failed, skipped + other.skipped)
}

enum class CaseStatus { PASSED, FAILED, SKIPPED }
