/*
 * Stand-in for the maker's git types: plain data.
 */
package com.altatix.git

/** A revision by [name]; [sha] is null for the working tree. */
data class GitRevision(val name: String, val sha: String?, val isWorktree: Boolean) {
    companion object {
        /** The name that means the working tree with its uncommitted changes. */
        const val WORKTREE = "WORKTREE"
    }
}

/** A changed file: `added`, `modified`, `deleted` or `renamed` (from [oldPath]). */
data class GitChange(val path: String, val status: String, val oldPath: String? = null)
