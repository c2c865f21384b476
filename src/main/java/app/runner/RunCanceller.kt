package app.runner

import kotlinx.coroutines.CoroutineScope

class RunCanceller(
    private val checkCoordinator: CheckCoordinator,
    private val runId: String,
) {
  suspend fun clearStarted(scope: CoroutineScope) {
    // Only clears the start record for runId; no coroutine is cancelled here.
    checkCoordinator.runStore.clearStarted(runId)
  }
}
