/*
 * Stand-in for the maker's toolchain types: plain data.
 */
package com.altatix.runner.toolchain

/**
 * A shell [command] that runs the project's tests of [files], in [cwd] below the project, with
 * the program [toolchain] names; [line] is how it is shown.
 */
data class TestCommand(
    val command: String,
    val cwd: String = ".",
    val toolchain: String? = null,
    val line: String = command,
    val files: List<String> = emptyList(),
)
