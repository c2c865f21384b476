/*
 * Suspends until a pending run's deferred is completed and returns the check event it holds.
 */
package app.runner

import com.altatix.findbugs.CheckEvent
import kotlinx.coroutines.CoroutineScope

internal class EventAwaiter(private val handle: CheckCoordinator.PendingRun) {
  suspend fun awaitEvent(scope: CoroutineScope): CheckEvent = handle.deferred.await()
}
