package com.altatix.findbugs

import com.altatix.findbugs.requirement.Requirement

/**
 * What a hunt was asked to read and check: the changes, requirements and lenses
 * it works from.
 */
data class HuntScope(
    /** A pull request, and the changes behind it. Null when there is no PR. */
    val pr: PullRequest? = null,

    /** Whether the hunt reads a set of changes rather than the default. */
    val changes: Boolean = false,

    /** Requirements from other repos, on top of this repo's own. */
    val requirements: List<Requirement> = emptyList(),

    /** Which of this repo's requirements this hunt works from, by id. */
    val named: Set<String> = emptySet(),

    /** The working tree's commit as a sha. */
    val head: String? = null,

    /** The branch the work comes from. */
    val branch: String? = null,

    /** Why a broken link was named anyway. */
    val refused: String? = null,

    /** Lenses this hunt did not check. */
    val lensesOff: Set<Lens> = emptySet(),

    /** The team's own skills. */
    val ownSkills: List<String> = emptyList(),
) {
    /**
     * Base and head default to empty strings rather than null, while title, body and url stay null
     * when the request has none.
     */
    data class PullRequest(
        val base: String = "",
        val head: String = "",
        val title: String? = null,
        val body: String? = null,
        val url: String? = null,
    )
}
