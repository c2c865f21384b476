/*
 * Maps a test reference onto a MaestroFlow and hands it to PlaywrightChecks, relaying run start,
 * output lines and screens to the StepRecorder as the run proceeds. Saved tests qualify by file
 * type and drafts by their spec header.
 */
package app.runner

import com.altatix.findbugs.engine.Engine
import com.altatix.findbugs.engine.TestRef
import com.altatix.findbugs.run.PlaywrightChecks
import com.altatix.findbugs.run.RunEvidence
import com.altatix.findbugs.suite.SpecHeader
import com.altatix.mobilepilot.MaestroFlow
import java.nio.file.Path

/**
 * Runs tests through the [PlaywrightChecks] backend.
 *
 * Saved tests are accepted by their file, drafts by their spec header. The project's own tests
 * are never run here.
 */
class PlaywrightBackend(private val checks: PlaywrightChecks) : TestRunner {

    private val engine: Engine = Engine.PLAYWRIGHT

    override fun canRun(ref: TestRef): Boolean = when (ref) {
        is TestRef.Saved -> TestRef.isPlaywrightSpec(ref.path)
        is TestRef.Draft -> SpecHeader.hasHeaderComment(ref.source)
        is TestRef.Project -> false
    }

    override suspend fun runTest(path: Path, ref: TestRef, device: String?, recorder: StepRecorder): RunEvidence {
        // Callers should check canRun first, because a Project reference reaching this point
        // throws IllegalArgumentException instead of returning evidence.
        val flow: MaestroFlow = when (ref) {
            is TestRef.Saved -> MaestroFlow.File(ref.path)
            is TestRef.Draft -> MaestroFlow.Draft(ref.source)
            is TestRef.Project -> throw IllegalArgumentException("The project's own tests do not run as a Playwright spec.")
        }
        // The recorder hears of the run through onStart, which tags it "web" with a null third
        // argument, before any message or screen arrives.
        return checks.runChecks(
            path = path,
            flow = flow,
            onStart = { runId -> recorder.record(runId, "web", null) },
            onLine = recorder::recordMessage,
            onScreen = recorder::recordScreen,
        )
    }
}
