package runner

import java.nio.file.Path
import kotlinx.coroutines.CoroutineScope

/**
 * Task to run the given flow.
 */
internal class RunFlowTask internal constructor(
    private val runner: MaestroRunner,
    private val runId: String,
    private val path: Path,
    private val onRun: suspend (runId: String, flowFile: Path) -> Unit
) {
    /**
     * Returns the log collected by the runner, which also receives onRun with the run id and flow
     * path.
     */
    internal suspend fun runFlow(scope: CoroutineScope): String {
        return runner.collectLog(runId, path, onRun)
    }
}
