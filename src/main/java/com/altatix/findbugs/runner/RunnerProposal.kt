/*
 * Links an id to an AppRunner, with an optional RunnerDraft that defaults to null.
 */
package com.altatix.findbugs.runner

data class RunnerProposal(
    val id: String,
    val runner: AppRunner,
    val draft: RunnerDraft? = null,
)
