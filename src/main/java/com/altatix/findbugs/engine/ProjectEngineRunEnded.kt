/*
 * Reports whether the list holds this run's id with an end time set.
 */
package com.altatix.findbugs.engine

import com.altatix.client.response.RunResponse

internal class ProjectEngineRunEnded(
  private val runId: String,
) {
  suspend fun hasEndedRun(runs: List<RunResponse>): Boolean = runs.any { it.id == runId && it.endedAt != null }
}
