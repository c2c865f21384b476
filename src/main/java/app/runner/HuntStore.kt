package app.runner

import com.altatix.findbugs.check.Check
import com.altatix.findbugs.hunt.Hunt
import com.altatix.findbugs.hunt.HuntEntry
import com.altatix.findbugs.hunt.HuntSummary
import java.nio.file.Path

/**
 * Keeps each hunt of a folder under [home] as the entries it was built from, one per line,
 * appended in order; a [Hunt] is read back from them. A `huntId` of null, or one not found, means
 * the folder's current hunt.
 */
class HuntStore(home: Path) {

    /** The latest hunt of the folder at [path]; null when it has none. */
    suspend fun currentHunt(path: Path): Hunt? = TODO("issue 4: hunts")

    /** The hunt [id] of the folder at [path]; null when there is no such hunt. */
    suspend fun loadHunt(path: Path, id: String): Hunt? = TODO("issue 4: hunts")

    /** The newest hunt of the folder that was started in [session]; null when there is none. */
    suspend fun latestInSession(path: Path, session: String): Hunt? = TODO("issue 4: hunts")

    /** A summary of every hunt of the folder, newest first. */
    suspend fun listHunts(path: Path): List<HuntSummary> = TODO("issue 4: hunts")

    /** Starts a new hunt of the folder in [session] for what the person [ask]ed; null when none was opened. */
    suspend fun startHunt(path: Path, session: String, ask: String): Hunt? = TODO("issue 4: hunts")

    /** Records [checks] as the plan of the hunt, starting a hunt first when none is open. */
    suspend fun plan(path: Path, checks: List<Check>, huntId: String?): Hunt = TODO("issue 4: hunts")

    /**
     * Records that [check] was skipped and [why]. Refuses a check that is no line of the plan
     * (404) and a blank reason (400).
     */
    suspend fun skip(path: Path, check: String?, why: String?, huntId: String?): Hunt = TODO("issue 4: hunts")

    /** Appends [entry] (a run, a report, a question asked or a fact learned) to the hunt and returns it. */
    suspend fun record(path: Path, entry: HuntEntry, huntId: String?): Hunt = TODO("issue 4: hunts")

    /** Continues the hunt [huntId] in [session]; null when there is no such hunt. */
    suspend fun resume(path: Path, huntId: String, session: String): Hunt? = TODO("issue 4: hunts")

    /**
     * Ends the hunt [huntId] as [how] (finished or interrupted), with the lines still left, unless it
     * has already ended. Null when there is no such hunt.
     */
    suspend fun end(path: Path, huntId: String, how: String, why: String?): Hunt? = TODO("issue 4: hunts")

    /** Ends every hunt of every folder that is still open as interrupted, saying [why]; returns those hunts. */
    suspend fun recoverInterrupted(why: String): List<Hunt> = TODO("issue 4: hunts")
}
