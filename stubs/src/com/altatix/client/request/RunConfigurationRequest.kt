/*
 * Stand-in for the maker's run-service request types: plain data.
 */
package com.altatix.client.request

/** A runner or a single run: what to start, in which folder below the project, and what it serves. */
data class RunConfigurationRequest(
    val name: String,
    val launch: RunLaunch,
    val cwd: String = ".",
    val toolchain: String? = null,
    val appUrl: String? = null,
)

/**
 * How a run starts: `shell` runs [command] with [executable] (default `/bin/sh`), `process` runs
 * [executable] with [args], and `group` starts the saved runners whose ids are in [members].
 */
data class RunLaunch(
    val mode: String,
    val executable: String? = null,
    val command: String? = null,
    val args: List<String> = emptyList(),
    val members: List<String> = emptyList(),
)
