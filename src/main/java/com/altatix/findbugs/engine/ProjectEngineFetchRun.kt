/*
 * Looks the run up again by its id through the engine, giving null when findRun finds none.
 */
package com.altatix.findbugs.engine

import com.altatix.client.response.RunResponse

import kotlinx.coroutines.CoroutineScope

internal class ProjectEngineFetchRun(
  private val engine: ProjectEngine,
  private val response: RunResponse,
) {
  suspend fun fetchRun(scope: CoroutineScope): RunResponse? = engine.findRun(response.id)
}
