/*
 * Checks RunStore pruning and its per-flow lookup over run folders under a temporary home. The
 * `run` helper creates a run's folder and writes its evidence with a flow, a root folder and
 * times. Each test first lays out its runs this way and then queries the store.
 */
package app.runner

import com.altatix.findbugs.run.CheckStatus
import com.altatix.findbugs.run.RunEvidence
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.attribute.FileTime
import kotlin.io.path.listDirectoryEntries
import kotlin.io.path.name
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.io.TempDir

class RunStoreTest {
    @TempDir
    lateinit var temp: Path

    private val runs by lazy { RunStore(temp) }
    private val folder by lazy { Files.createDirectories(temp.resolve("project")) }

    /**
     * The root defaults to the canonical path of the project folder, so runs given "/elsewhere"
     * belong to another folder and are counted apart.
     */
    private fun run(id: String, flow: String, endedAt: Long?, startedAt: Long? = null, root: String = canonicalPath(folder)) = runBlocking {
        Files.createDirectories(temp.resolve("runs/$id"))
        runs.writeEvidence(RunEvidence(CheckStatus.PASSED, null, flow, id = id, root = root, startedAt = startedAt, endedAt = endedAt))
    }

    @Test
    fun `pruning keeps the newest runs of each folder's flow and those asked for, and drops unreadable runs after a day`() = runBlocking {
        val now = System.currentTimeMillis()
        run("a1", "cart", 1)
        run("a2", "cart", 2)
        // a3 has no end time but started at 3, and it is kept among the two newest cart runs ahead
        // of a2, which ended at 2.
        run("a3", "cart", null, startedAt = 3)
        run("a4", "cart", 4)
        run("b1", "cart", 0, root = "/elsewhere")
        // "old" and "fresh" are folders with no evidence; their modification times are set 25 and
        // 23 hours back, one on each side of a day.
        for ((id, age) in listOf("old" to 25, "fresh" to 23)) {
            Files.setLastModifiedTime(Files.createDirectories(temp.resolve("runs/$id")), FileTime.fromMillis(now - age * 3_600_000L))
        }
        // Two are removed. a2 goes as the third newest of this folder's cart runs (behind a4 and
        // a3), and old goes as unreadable and past a day; a1 stays because it was asked for, and
        // b1 stays because it heads its own folder's flow.
        assertEquals(2, runs.pruneRuns(keep = setOf("a1"), keepPerFlow = 2, now = now))
        assertEquals(listOf("a1", "a3", "a4", "b1", "fresh"), temp.resolve("runs").listDirectoryEntries().map { it.name }.sorted())
    }

    @Test
    fun `the latest run of each flow is the one of this folder that ended last`() = runBlocking {
        run("x1", "cart", 5)
        // x2 started later than any other run but has no end, and it is not the one picked.
        run("x2", "cart", null, startedAt = 9)
        run("x3", "cart", 3)
        run("y1", "login", 1)
        // z1 ended last of all, but it belongs to another folder, so x1 (ended at 5) beats x3
        // (ended at 3).
        run("z1", "cart", 100, root = "/elsewhere")
        assertEquals(mapOf("cart" to "x1", "login" to "y1"), runs.latestRunsByFlow(folder).mapValues { it.value.id })
    }
}
