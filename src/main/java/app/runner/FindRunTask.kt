package app.runner

import com.altatix.client.response.RunResponse
import kotlinx.coroutines.CoroutineScope

/**
 * Task to find the run with [runId].
 */
internal class FindRunTask internal constructor(
    private val runner: MaestroRunner,
    private val runId: String
) {
    /**
     * Unlike FetchRunTask, this declares a non-null result, so callers need no null check; a run that
     * is not known is refused with a 404.
     */
    internal suspend fun findRun(scope: CoroutineScope): RunResponse {
        return runner.findRun(runId) ?: throw CheckException(404, "No run `$runId` is known. Start it again.")
    }
}
