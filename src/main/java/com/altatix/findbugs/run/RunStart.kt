/*
 * Plain value holder for a run's start; every field has a default, so RunStart() needs no
 * arguments.
 */
package com.altatix.findbugs.run

import com.altatix.findbugs.engine.Engine

data class RunStart(
    val id: String = "",
    val root: String = "",
    val flow: String = "",
    val engine: Engine? = null,
    val startedAt: Long = 0,
    val checks: List<String> = emptyList(),
    val by: String = "",
    val hunt: String? = null,
)
