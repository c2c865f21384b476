/*
 * Value record for a runner; url and toolchain are optional and default to null.
 */
package com.altatix.findbugs.runner

data class AppRunner(
    val id: String,
    val name: String,
    val command: String,
    val state: String,
    val url: String? = null,
    val toolchain: String? = null,
)
