package app.runner

import kotlinx.coroutines.CoroutineScope

class RunCanceller(
    private val checkCoordinator: CheckCoordinator,
    private val jobId: String,
) {
  suspend fun cancelRun(scope: CoroutineScope) {
    // Only clears the start record for jobId; no coroutine is cancelled here.
    checkCoordinator.evidenceSource.clearStarted(jobId)
  }
}
