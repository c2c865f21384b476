/*
 * Asks the engine's client for the run's current status, using the id of the stored response.
 */
package com.altatix.findbugs.engine

import com.altatix.client.response.RunResponse

import kotlinx.coroutines.CoroutineScope

internal class ProjectEngineFetchRunStatus(
  private val engine: ProjectEngine,
  private val response: RunResponse,
) {
  suspend fun fetchRunStatus(scope: CoroutineScope): RunResponse = engine.getClient().getRunStatus(response.id)
}
