/*
 * Stand-in for the maker's process types: plain data.
 */
package com.altatix.process

/**
 * A program and its arguments. With [mergeStderr] its errors come in [ProcessResult.output];
 * with [ignoreExitCode] any exit counts as ok.
 */
data class ProcessSpec(
    val command: List<String>,
    val mergeStderr: Boolean = false,
    val ignoreExitCode: Boolean = false,
)

/** How a program ended and what it printed. */
data class ProcessResult(
    val exitCode: Int,
    val output: String,
    val error: String = "",
    val ok: Boolean = exitCode == 0,
)
