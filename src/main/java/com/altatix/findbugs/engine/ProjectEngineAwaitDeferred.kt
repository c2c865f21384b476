/*
 * Suspends the caller until the wrapped Deferred finishes, rethrowing its failure if it failed.
 */
package com.altatix.findbugs.engine

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred

internal class ProjectEngineAwaitDeferred(
  private val deferred: Deferred<Unit>,
) {
  suspend fun awaitDeferred(scope: CoroutineScope) {
    deferred.await()
  }
}
