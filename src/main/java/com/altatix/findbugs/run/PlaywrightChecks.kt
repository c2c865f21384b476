package com.altatix.findbugs.run

import app.runner.BrowserDriverResolver
import app.runner.RunStore
import com.altatix.automator.spec.ScreenFrame
import com.altatix.automator.spec.SpecEvent
import com.altatix.automator.spec.SpecRun
import com.altatix.findbugs.suite.SpecHeader
import com.altatix.mobilepilot.MaestroFlow
import java.nio.file.Path
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.Flow

/**
 * Runs Playwright specs with the project's own `playwright test`, in the Chrome that [browsers]
 * finds, and keeps what each run shows in [store].
 *
 * [runsDir] holds one folder per run. [playwrightBin] is the `playwright` command. [keptState]
 * gives the kept sign-in state for a spec that asks for one, or null.
 */
class PlaywrightChecks(
    private val runsDir: Path,
    private val store: RunStore,
    private val browsers: BrowserDriverResolver,
    private val playwrightBin: Path,
    private val keptState: suspend (Path, SpecHeader) -> Path?,
) {
    /**
     * Runs the spec [flow] of the project at [path] and returns what it showed. [onStart] gets the
     * run id, [onStep] each console line, [onOutput] each new screen picture with its number.
     */
    suspend fun runChecks(
        path: Path,
        flow: MaestroFlow,
        onStart: suspend (runId: String) -> Unit,
        onStep: suspend (line: String) -> Unit,
        onOutput: suspend (screenPath: String, frame: Int) -> Unit,
    ): RunEvidence = TODO("issue 7: playwright")

    /** What the reporter says while [run] runs; collecting starts the runner, cancelling stops it. */
    fun events(run: SpecRun): Flow<SpecEvent> = TODO("issue 7: playwright")

    /** The screen of the browser number [index] (one per attempt) of the live run. */
    fun frames(index: Int): Flow<ScreenFrame> = TODO("issue 7: playwright")

    /**
     * Runs [run] to its end, passing each console line to [lineCallback]. [summary] names the spec
     * in failures that come before any test began.
     */
    suspend fun runGivenSpec(run: SpecRun, summary: String, lineCallback: suspend (String) -> Unit): GivenResult =
        coroutineScope {
            val lines = LineSink(StringBuilder(), lineCallback)
            val currentTest = Ref.ObjectRef<String>().apply { element = summary }
            val anyNavigated = Ref.BooleanRef()
            val failures = ArrayList<String>()
            val checkStatus = Ref.ObjectRef<CheckStatus>().apply { element = CheckStatus.BLOCKED }
            val blockReason = Ref.ObjectRef<String?>()
            RunCollection(
                checks = this@PlaywrightChecks,
                run = run,
                currentTest = currentTest,
                sink = { lines appendLine it },
                navigated = Ref.BooleanRef(),
                anyNavigated = anyNavigated,
                failures = failures,
                output = Ref.ObjectRef<String?>(),
                checkStatus = checkStatus,
                blockReason = blockReason,
            ).runIn(this)
            GivenResult(
                passed = checkStatus.element == CheckStatus.PASSED,
                isErrorPage = anyNavigated.element,
                headline = blockReason.element ?: failures.firstOrNull(),
                detail = failures.joinToString("\n"),
                failures = failures,
            )
        }

    /**
     * How a spec run ended. [isErrorPage] is true when a failure came right after a page was
     * opened; [headline] is why it could not run, else its first failure.
     */
    data class GivenResult(
        val passed: Boolean,
        val isErrorPage: Boolean,
        val headline: String?,
        val detail: String,
        val failures: List<String> = emptyList(),
    )

    /**
     * What a spec run comes to: its status and message, the console [output], the address it
     * ended on, whether it ran cleanly, and its [failures].
     */
    data class CheckOutcome(
        val status: CheckStatus,
        val message: String?,
        val recommendation: String,
        val output: List<String>,
        val url: String?,
        val ranCleanly: Boolean,
        val failures: List<String> = emptyList(),
    )

    companion object {
        /**
         * Saves the screen of each attempt of the live run to [screenshot] in turn, one attempt
         * after the other, and passes each picture to [progress]. [lastAction] keeps the address
         * last shown.
         */
        suspend fun watchRun(
            checks: PlaywrightChecks,
            retryCount: Int,
            lastAction: AtomicReference<String>,
            progress: suspend (String, Int) -> Unit,
            screenshot: Path,
            counter: AtomicInteger,
            runDir: Path,
        ) = coroutineScope {
            for (index in 0..retryCount) {
                FrameCaptureLambda(checks, index, lastAction, progress, screenshot, counter, runDir).runSuspend(this)
            }
        }
    }
}
