/*
 * Waits for the client's run list to show an unfinished run for the proposal's runner, then
 * completes done with true. Proposals with a draft return at once, leaving done incomplete.
 */
package app.runner

import com.altatix.findbugs.runner.RunnerProposal
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.first

class FirstMatchCollector(
    private val proposal: RunnerProposal,
    private val checkCoordinator: CheckCoordinator,
    private val done: CompletableDeferred<Boolean>,
) {
  suspend fun collectFirstMatch(scope: CoroutineScope) {
    if (proposal.draft != null) {
      return
    }
    checkCoordinator.client.runs.first { responses -> ResponseMatcher(proposal).hasRunningResponse(responses) }
    done.complete(true)
  }
}
