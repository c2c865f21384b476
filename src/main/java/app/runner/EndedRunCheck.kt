package app.runner

import com.altatix.client.response.RunResponse

/**
 * Check whether a run was ended.
 *
 * <p>
 * If the [runId] matches the id of any run in [responses] and its `endedAt` date is not null,
 * consider that run as ended up and return true.
 */
internal class EndedRunCheck internal constructor(
    private val runId: String
) {
    /**
     * Returns false for an empty list, and a matching run whose endedAt is null does not count.
     */
    internal suspend fun containsEndedRun(responses: List<RunResponse>): Boolean {
        return responses.any { it.id == runId && it.endedAt != null }
    }
}
