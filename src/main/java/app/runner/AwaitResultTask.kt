package app.runner

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred

/**
 * Task to await results of running a flow.
 */
internal class AwaitResultTask internal constructor(
    private val deferred: Deferred<String>
) {
    /**
     * Suspends until the deferred completes, and rethrows its failure or cancellation.
     */
    internal suspend fun awaitResult(scope: CoroutineScope): String {
        return deferred.await()
    }
}
