package app.runner

import com.altatix.findbugs.requirement.Requirement
import java.nio.file.Path

/**
 * The requirements a person gave for a folder, kept under [root] beside the folder's issues.
 */
class RequirementStore(private val root: Path) {
    /** The requirement of the folder at [path] with the id [id], or null when it has none. */
    suspend fun requirement(path: Path, id: String): Requirement? = TODO("issue 6: requirements")

    /**
     * Whether [quote] is in the words of [requirement]: true when it is, false when the words
     * can be read and it is not, null when the words cannot be read. Blocking: call it off the
     * main thread.
     */
    fun quoteMatches(path: Path, requirement: Requirement, quote: String): Boolean? =
        TODO("issue 6: requirements")
}
