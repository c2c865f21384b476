/*
 * Stand-in for the maker's run-service response types: plain data.
 */
package com.altatix.client.response

import com.altatix.client.request.RunConfigurationRequest

/** One run: live while [endedAt] is null; [state] is `running`, `stopping` or `stopped`. */
data class RunResponse(
    val id: String,
    val configurationId: String? = null,
    val name: String = "",
    val state: String = "running",
    val appUrl: String? = null,
    val pid: Long? = null,
    val endedAt: Long? = null,
    val exitCode: Int? = null,
    val command: List<String> = emptyList(),
    val startedAt: Long = 0,
)

/** A page of a run's output; [missing] says how much was lost before it. */
data class RunOutputResponse(val missing: String?, val events: List<RunOutputEvent>)

/** A piece of output text, after [droppedBytes] that were lost. */
data class RunOutputEvent(val text: String, val droppedBytes: Long = 0)

/** A saved runner of a folder. */
data class RunConfigurationResponse(val id: String, val definition: RunConfigurationRequest)
