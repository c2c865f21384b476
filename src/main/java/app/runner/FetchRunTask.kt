/*
 * Looks up one run by id through the runner's own findRun rather than through its houston client.
 */
package app.runner

import com.altatix.client.response.RunResponse
import kotlinx.coroutines.CoroutineScope

/**
 * Fetch the run with [runId].
 */
internal class FetchRunTask internal constructor(
    private val runner: MaestroRunner,
    private val runId: String
) {
    internal suspend fun fetchRun(scope: CoroutineScope): RunResponse? {
        // A null result is passed on to the caller as is, not turned into an error.
        return runner.findRun(runId)
    }
}
