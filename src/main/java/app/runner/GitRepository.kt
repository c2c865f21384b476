package app.runner

import com.altatix.git.GitChange
import com.altatix.git.GitRevision
import java.io.IOException
import java.nio.file.Path

/**
 * The Git repository that holds a folder, read with the `git` program; paths are from the folder
 * and only its files count. Every call blocks: call it off the main thread. Close it when done.
 */
class GitRepository private constructor(private val folder: Path) : AutoCloseable {
    /** The revisions a review of this repository compares when none are given. */
    data class ReviewRange(val base: String, val head: String)

    /**
     * The range to review when no revisions are given, or null when there is nothing to review:
     * the uncommitted changes when there are any, else the commits of a branch since it left
     * the default branch.
     */
    fun reviewRange(): ReviewRange? {
        if (git("status", "--porcelain", "--", ".")?.isNotBlank() == true) return ReviewRange("HEAD", GitRevision.WORKTREE)
        val default = git("symbolic-ref", "--quiet", "refs/remotes/origin/HEAD")?.trim()
            ?: listOf("refs/heads/main", "refs/heads/master").firstOrNull { git("rev-parse", "--verify", "--quiet", it) != null }
            ?: return null
        val branch = git("symbolic-ref", "--quiet", "HEAD")?.trim() ?: return null
        // On the default branch itself, or on a branch that follows it, there is nothing to review.
        if (branch == default || default == "refs/remotes/origin/" + branch.removePrefix("refs/heads/")) return null
        val base = git("merge-base", default, "HEAD")?.trim() ?: return null
        return ReviewRange(base, "HEAD")
    }

    /**
     * The revision [rev] names: a commit, a branch or [GitRevision.WORKTREE]. Null when the
     * repository has no such revision.
     */
    fun findRevision(rev: String): GitRevision? {
        if (rev.equals(GitRevision.WORKTREE, ignoreCase = true)) return GitRevision(GitRevision.WORKTREE, null, true)
        // A branch that exists only on the remote is found by its remote name.
        val sha = listOf(rev, "origin/$rev").firstNotNullOfOrNull {
            git("rev-parse", "--verify", "--quiet", "--end-of-options", "$it^{commit}")?.trim()
        } ?: return null
        return GitRevision(rev, sha, false)
    }

    /** The files that differ between [base] and [head], as paths from the folder. */
    fun changesBetween(base: GitRevision, head: GitRevision): List<GitChange> {
        val diff = git("diff", "--name-status", "-z", "-M", "--relative", "--end-of-options", base.sha!!, *listOfNotNull(head.sha).toTypedArray())
            ?: throw IllegalArgumentException("Git could not compare ${base.name} with ${head.name}.")
        val fields = diff.split('\u0000').filter { it.isNotEmpty() }
        val changes = mutableListOf<GitChange>()
        var i = 0
        while (i < fields.size) {
            val status = fields[i]
            // A rename or copy names the old path, then the new one.
            if (status[0] == 'R' || status[0] == 'C') {
                changes += GitChange(fields[i + 2], if (status[0] == 'R') "renamed" else "added", fields[i + 1])
                i += 3
            } else {
                changes += GitChange(fields[i + 1], when (status[0]) { 'A' -> "added"; 'D' -> "deleted"; else -> "modified" })
                i += 2
            }
        }
        // The working tree also holds new files Git does not track yet.
        if (head.isWorktree) {
            git("ls-files", "--others", "--exclude-standard", "-z")?.split('\u0000')?.filter { it.isNotEmpty() }
                ?.forEach { changes += GitChange(it, "added") }
        }
        return changes
    }

    override fun close() = Unit

    /** What `git` prints for [args] run in the folder, or null when it fails. */
    private fun git(vararg args: String): String? = run(folder, *args)

    companion object {
        /** The repository that holds the folder at [path], or null when none does. */
        fun find(path: Path): GitRepository? =
            run(path, "rev-parse", "--show-toplevel")?.let { GitRepository(path) }

        private fun run(folder: Path, vararg args: String): String? {
            val process = try {
                ProcessBuilder(listOf("git", "-C", folder.toString()) + args)
                    .redirectError(ProcessBuilder.Redirect.DISCARD)
                    .redirectInput(ProcessBuilder.Redirect.from(java.io.File("/dev/null")))
                    .start()
            } catch (e: IOException) {
                // No git on this machine: the folder counts as no repository.
                return null
            }
            val output = process.inputStream.use { it.readBytes().decodeToString() }
            return output.takeIf { process.waitFor() == 0 }
        }
    }
}
