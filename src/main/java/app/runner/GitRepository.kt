package app.runner

import com.altatix.git.GitChange
import com.altatix.git.GitRevision
import java.nio.file.Path

/**
 * The Git repository that holds a folder. Every call blocks: call it off the main thread.
 * Close it when done.
 */
class GitRepository private constructor() : AutoCloseable {
    /** The revisions a review of this repository compares when none are given. */
    data class ReviewRange(val base: String, val head: String)

    /** The range to review when no revisions are given, or null when there is nothing to review. */
    fun reviewRange(): ReviewRange? = TODO("issue 6: changes")

    /**
     * The revision [rev] names: a commit, a branch or [GitRevision.WORKTREE]. Null when the
     * repository has no such revision.
     */
    fun findRevision(rev: String): GitRevision? = TODO("issue 6: changes")

    /** The files that differ between [base] and [head], as paths from the folder. */
    fun changesBetween(base: GitRevision, head: GitRevision): List<GitChange> = TODO("issue 6: changes")

    override fun close() {
        TODO("issue 6: changes")
    }

    companion object {
        /** The repository that holds the folder at [path], or null when none does. */
        fun find(path: Path): GitRepository? = TODO("issue 6: changes")
    }
}
