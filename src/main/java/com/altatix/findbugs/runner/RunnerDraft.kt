/*
 * Runner fields that all have defaults; cwd starts as ".", the relative current directory, and url
 * as null.
 */
package com.altatix.findbugs.runner

data class RunnerDraft(
    val name: String = "",
    val command: String = "",
    val cwd: String = ".",
    val url: String? = null,
)
