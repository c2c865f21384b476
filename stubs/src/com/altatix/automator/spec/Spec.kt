/*
 * Stand-in for the maker's spec-run types: plain data.
 */
package com.altatix.automator.spec

import java.nio.file.Path

/**
 * One Playwright run: the spec [specFileName] in the test folder [suiteId], against the base
 * address [reportName], signed in with [statePath] when set.
 */
data class SpecRun(
    val suiteId: String,
    val reportName: String,
    val specFileName: String,
    val statePath: Path?,
    val resultsDir: Path,
    val retryCount: Int = 0,
    val captureEndUrl: Boolean = false,
    val stateAfterPath: Path? = null,
) {
    /** Where the address the test ended on is written, beside the results Playwright wipes. */
    val endedAt: Path? get() = if (captureEndUrl) resultsDir.resolveSibling("end-url.txt") else null
}

/** How a test or a whole run ended. */
enum class SpecStatus {
    PASSED, FAILED, TIMED_OUT, SKIPPED, INTERRUPTED;

    companion object {
        /** The status Playwright names, or FAILED for a name it does not know. */
        fun of(name: String?): SpecStatus = when (name?.lowercase()) {
            "passed" -> PASSED
            "timedout" -> TIMED_OUT
            "skipped" -> SKIPPED
            "interrupted" -> INTERRUPTED
            else -> FAILED
        }
    }
}

/** What the reporter says while a spec runs, one event a line. */
sealed interface SpecEvent {
    data class Began(val title: String) : SpecEvent
    data class StepBegan(val title: String) : SpecEvent
    data class StepEnded(val title: String, val error: String?) : SpecEvent
    data class ActionBegan(val title: String) : SpecEvent
    data class ActionEnded(val title: String, val error: String?, val durationMs: Long) : SpecEvent
    data class Failed(val message: String, val line: Int?, val snippet: String?) : SpecEvent
    data class TestEnded(val status: SpecStatus, val durationMs: Long) : SpecEvent
    data class Ended(val status: SpecStatus, val output: String?) : SpecEvent
    data class CouldNotRun(val reason: String, val output: String?) : SpecEvent
}

/** One picture of the browser's screen. */
class ScreenFrame(val url: String, val jpeg: ByteArray)
