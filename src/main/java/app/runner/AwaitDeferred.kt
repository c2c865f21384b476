/*
 * Suspends the caller until the wrapped boolean deferred is completed, then returns its value.
 */
package app.runner

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope

class AwaitDeferred(private val deferred: CompletableDeferred<Boolean>) {
  suspend fun awaitCompletion(scope: CoroutineScope): Boolean = deferred.await()
}
