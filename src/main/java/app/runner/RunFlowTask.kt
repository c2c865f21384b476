package app.runner

import java.nio.file.Path
import kotlinx.coroutines.CoroutineScope

/**
 * Task to run the given flow.
 */
internal class RunFlowTask internal constructor(
    private val runner: MaestroRunner,
    private val runId: String,
    private val path: Path,
    private val onRun: suspend (text: String, runDir: Path) -> Unit
) {
    /**
     * Returns the log the runner collected into [path]; onRun gets each piece of output as it is
     * written, with the run's folder.
     */
    internal suspend fun runFlow(scope: CoroutineScope): String {
        return runner.collectLog(runId, path, onRun)
    }
}
