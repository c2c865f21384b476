/*
 * Streams a run's output from the engine's client, keyed by the response id, and hands each
 * message to a ProjectEngineOutputWriter, which appends it to the builder, the log file and the
 * step recorder.
 */
package com.altatix.findbugs.engine

import com.altatix.client.response.RunResponse

import java.nio.file.Path

import kotlinx.coroutines.CoroutineScope

import app.runner.StepRecorder

internal class ProjectEngineCollectOutput(
  private val engine: ProjectEngine,
  private val response: RunResponse,
  private val builder: StringBuilder,
  private val logSink: StepRecorder,
  private val logPath: Path,
) {
  suspend fun collectOutput(scope: CoroutineScope) {
    engine
      .getClient()
      .streamOutput(response.id)
      .collect(ProjectEngineOutputWriter(builder, logSink, logPath))
  }
}
