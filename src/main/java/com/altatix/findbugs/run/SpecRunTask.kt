/*
 * Runs one spec through PlaywrightChecks under a five-minute limit and turns its result into a
 * CheckOutcome. invoke first prepares an optional copy of the storage state. It then starts a
 * watcher job in the caller's scope that shares lastUrl, the screenshot path and the counter. Next
 * it runs the spec, adding each output line to a tail list and passing it to lineCallback.
 * Afterwards it cancels the watcher, deletes the before-state file and reads the end URL. It then
 * adjusts the status for a timeout or for failures the translator can explain.
 */
package com.altatix.findbugs.run

import com.altatix.automator.spec.SpecRun
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference
import kotlin.time.Duration.Companion.minutes
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import app.runner.ErrorTranslator
import app.runner.IoStatus
import app.runner.launchBlock
import app.runner.StorageState

internal class SpecRunTask(
    private val runDir: Path,
    private val stateFile: Path?,
    private val specPath: String,
    private val testDir: String,
    private val baseUrl: String,
    private val checks: PlaywrightChecks,
    private val screenCallback: suspend (screenPath: String, frame: Int) -> Unit,
    private val counter: AtomicInteger,
    private val lineCallback: suspend (String) -> Unit,
) {
    suspend operator fun invoke(scope: CoroutineScope): PlaywrightChecks.CheckOutcome {
        // The watcher and SpecRun both get this one retry count, so they agree on it.
        val retryCount = runInterruptible(Dispatchers.IO) { IoStatus.retryCount() }
        val statePathBefore = runDir.resolve("state-before.json")
        // This is non-null only when a stateFile is given; state-before.json is deleted in the
        // finally block whether or not the run completes.
        val statePath: Path? = if (stateFile != null) {
            runInterruptible(Dispatchers.IO) { StorageState.shareStateWithOrigin(stateFile, baseUrl, statePathBefore) }
        } else null
        val stateAfterPath: Path? = if (stateFile != null) runDir.resolve("state-after.json") else null

        val screenshotPath: Path = runDir.resolve("screen.jpg")
        // The watcher is given this reference, and its value is the end URL used when the run
        // leaves no usable end URL file.
        val lastUrl = AtomicReference<String>()

        val tail = ArrayList<String>()
        var failures: List<String> = emptyList()
        var specName = specPath.substringAfterLast('/')
        // This stays BLOCKED unless the run completes and sets it from its result.
        var status: CheckStatus = CheckStatus.BLOCKED
        var message: String? = null
        var detail = ""
        var success = false

        val watcherJob = launchBlock(scope) {
            PlaywrightChecks.watchRun(
                checks = checks,
                retryCount = retryCount,
                lastUrl = lastUrl,
                screenCallback = screenCallback,
                screenshot = screenshotPath,
                counter = counter,
                runDir = runDir
            )
        }
        val specFileName = Path.of(specPath).fileName.toString()
        val resultsDir = runDir.resolve("results")
        val specRun = SpecRun(
            testDir,
            baseUrl,
            specFileName,
            statePath,
            resultsDir = resultsDir,
            retryCount = retryCount,
            captureEndUrl = true,
            stateAfterPath = stateAfterPath
        )
        // null when the run exceeded the time limit
        val finished = try {
            // The block ends in an assignment, so a completed run yields Unit, which is non-null.
            withTimeoutOrNull(5.minutes) {
                val result = checks.runGivenSpec(specRun, specName) { line ->
                    tail.add(line)
                    lineCallback(line)
                }
                success = result.passed
                status = result.status
                message = result.headline
                detail = result.detail
                failures = result.failures
            }
        } finally {
            watcherJob.cancel()
            // NonCancellable lets the file deletion run even when this coroutine is being
            // cancelled.
            withContext(NonCancellable + Dispatchers.IO) {
                Files.deleteIfExists(statePathBefore)
            }
        }

        // readFirstUsefulLine also deletes the file, so the end URL can be read only once.
        val endUrl = specRun.endedAt?.let { runInterruptible(Dispatchers.IO) { readFirstUsefulLine(it) } }

        // A timeout overrides any status the partial run may have set.
        if (finished == null) {
            status = CheckStatus.BLOCKED
            message = "The test did not finish in 5 minutes and was stopped."
        }

        // A failure the translator can explain from the failures is reported as BLOCKED with that
        // note.
        if (status == CheckStatus.FAILED) {
            val note = ErrorTranslator.explainAll(failures)
            if (note != null) {
                status = CheckStatus.BLOCKED
                message = note
            }
        }

        // A run counts as passed only if it succeeded and printed at least one line, so a "passed"
        // result with an empty tail is reported as not passed.
        return PlaywrightChecks.CheckOutcome(
            status,
            message,
            detail,
            tail,
            endUrl ?: lastUrl.get(),
            success && tail.isNotEmpty(),
            failures
        )
    }

    // Returns the first line that is neither blank nor "about:blank", then removes the file.
    private fun readFirstUsefulLine(path: Path): String? =
        try {
            // For example, the lines "", "about:blank", "x" yield "x".
            Files.readAllLines(path).firstOrNull { it.isNotBlank() && it != "about:blank" }
        } catch (e: IOException) {
            // A null here makes invoke fall back to lastUrl.
            null
        } finally {
            Files.deleteIfExists(path)
        }
}
