package app.runner

import java.nio.file.Path
import kotlinx.coroutines.CoroutineScope

/**
 * Task to collect the run's log.
 */
internal class RunFlowTask internal constructor(
    private val runner: MaestroRunner,
    private val runId: String,
    private val logFile: Path,
    private val onOutput: suspend (text: String, runDir: Path) -> Unit
) {
    /**
     * Returns the log the runner collected into [logFile]; onOutput gets each piece of output as it is
     * written, with the run's folder.
     */
    internal suspend fun runFlow(scope: CoroutineScope): String {
        return runner.collectLog(runId, logFile, onOutput)
    }
}
