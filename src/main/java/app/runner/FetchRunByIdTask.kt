package app.runner

import com.altatix.client.response.RunResponse
import kotlinx.coroutines.CoroutineScope

/**
 * Fetch the run with [runId] through the houston client.
 */
internal class FetchRunByIdTask internal constructor(
    private val runner: MaestroRunner,
    private val runId: String
) {
    /**
     * Goes to the houston client directly instead of the runner's findRun, and passes a null
     * result through.
     */
    internal suspend fun fetchRunById(scope: CoroutineScope): RunResponse? {
        return runner.houston.findRun(runId)
    }
}
