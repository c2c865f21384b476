package com.altatix.findbugs

import com.altatix.git.GitChange
import com.altatix.git.GitRevision
import app.runner.GitRepository
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

/** The review's base and head revisions and the files changed between them. */
data class ReviewChanges(
    val base: GitRevision,
    val head: GitRevision,
    val files: List<GitChange>,
) {
    companion object {
        /**
         * Loads the review changes for the Git repository found at [path].
         *
         * @param path is an existing directory of the Git repository.
         * @param base is the optional base revision.
         * @param head is the optional head revision.
         * @return the changes between the resolved base and head revisions.
         * @throws IllegalArgumentException when the arguments, the repository or a revision are invalid.
         */
        suspend fun load(
            path: Path,
            base: String?,
            head: String?,
        ): ReviewChanges =
            runInterruptible(Dispatchers.IO) {
                // Git work blocks, so it runs on the IO dispatcher; cancelling the caller
                // interrupts it.
                resolve(base, head, path)
            }

        private fun resolve(
            base: String?,
            head: String?,
            path: Path,
        ): ReviewChanges {
            // Base and head come as a pair: both given, or both left to the repository's review
            // range.
            require((base == null) == (head == null)) {
                "Provide both base and head, or omit both."
            }
            require(Files.isDirectory(path)) {
                "Review folder does not exist: $path."
            }

            // The repository is closed once the changes are read, on success or failure.
            return requireNotNull(GitRepository.find(path)) {
                "No Git repository found at $path."
            }.use { repo ->
                val range = if (base == null) {
                    // Only consulted when both revisions are omitted; no range fails with
                    // IllegalArgumentException.
                    requireNotNull(repo.reviewRange()) {
                        "No review range found. Provide base and head commits."
                    }
                } else {
                    null
                }
                // Never null here: either both arguments were given or the range supplied both.
                val resolvedBase = requireNotNull(base ?: range?.base)
                val resolvedHead = requireNotNull(head ?: range?.head)
                val baseRev = requireNotNull(repo.findRevision(resolvedBase)) {
                    "Unknown base revision: $resolvedBase."
                }
                // Only the base must be a commit; the head may be the worktree.
                require(!baseRev.isWorktree) {
                    "The base must be a commit."
                }

                val headRev = requireNotNull(repo.findRevision(resolvedHead)) {
                    "Unknown head revision: $resolvedHead."
                }
                ReviewChanges(
                    baseRev,
                    headRev,
                    repo.changesBetween(baseRev, headRev),
                )
            }
        }
    }
}
