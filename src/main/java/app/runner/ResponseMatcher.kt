package app.runner

import com.altatix.client.response.RunResponse
import com.altatix.findbugs.runner.RunnerProposal

/**
 * Matches responses against the runner id of the proposal given at construction.
 */
class ResponseMatcher(private val proposal: RunnerProposal) {
  // True when a response for this runner's configuration has not ended yet.
  suspend fun hasRunningResponse(responses: List<RunResponse>): Boolean =
      responses.any { it.configurationId == proposal.runner.id && it.endedAt == null }
}
