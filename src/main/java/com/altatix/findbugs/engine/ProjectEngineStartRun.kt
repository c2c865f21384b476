/*
 * Creates a new run at the given path through the engine's client, named with a random UUID suffix
 * so that each name differs.
 */
package com.altatix.findbugs.engine

import com.altatix.client.request.RunConfigurationRequest
import com.altatix.client.response.RunResponse

import java.nio.file.Path
import java.util.UUID

import kotlinx.coroutines.CoroutineScope

internal class ProjectEngineStartRun(
  private val engine: ProjectEngine,
  private val path: Path,
  private val request: RunConfigurationRequest,
) {
  suspend fun startRun(scope: CoroutineScope): RunResponse = engine.getClient().createRun(
    path,
    "find-bugs:tests:${UUID.randomUUID()}",
    request,
  )
}
