/*
 * Exercises FactStore against a RunStore in the same home folder, with the clock given as a lambda
 * over now. Tests write run evidence for the folder's canonical path, then submit, list and forget
 * facts. The store checks each batch before saving it, caps the facts of a folder, refuses to
 * change a facts.json it cannot parse, and works out each fact's state from the runs of its cited
 * run's test.
 */
package app.runner

import com.altatix.findbugs.knowledge.Fact
import com.altatix.findbugs.knowledge.FactState
import com.altatix.findbugs.run.CheckStatus
import com.altatix.findbugs.run.RunEvidence
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.ExperimentalPathApi
import kotlin.io.path.deleteRecursively
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.io.TempDir

class FactStoreTest {
    @TempDir
    lateinit var temp: Path

    private val home by lazy { temp.resolve("home") }
    private val folder by lazy { Files.createDirectories(temp.resolve("project")) }
    /**
     * RunStore and FactStore share home, so the store finds the runs that run writes.
     */
    private val runs by lazy { RunStore(home) }
    /**
     * Facts are saved at time 1000; the last test places run end times before and after it.
     */
    private var now = 1000L
    private val store by lazy { FactStore(home, runs) { now } }

    /**
     * Creates the run folder before writing evidence; root defaults to this folder's canonical
     * path, so the run counts as a run of this folder.
     */
    private fun run(id: String, status: CheckStatus, endedAt: Long, root: String = canonicalPath(folder)) = runBlocking {
        Files.createDirectories(home.resolve("runs/$id"))
        runs.writeEvidence(RunEvidence(status, null, "cart.spec.ts", id = id, root = root, endedAt = endedAt))
    }

    @Test
    fun `facts out of shape or citing runs of no run of this folder are refused with the reason`() = runBlocking {
        // The run elsewhere exists but belongs to another root, so citing it is refused in the
        // same words as citing an id with no run.
        run("elsewhere", CheckStatus.PASSED, 1, root = "/elsewhere")
        // Each batch breaks one rule, and each reason is matched as a substring. Keys a and " a"
        // count as the same key, 51 facts is one over the limit, a key starting with - is refused,
        // and a fact of only blanks says nothing.
        val refusals = mapOf(
            emptyList<Fact>() to "Send at least one fact",
            List(51) { Fact("k$it", fact = "x") } to "Send at most 50 facts",
            listOf(Fact("a", fact = "x"), Fact(" a", fact = "y")) to "Each key is sent once",
            listOf(Fact("k", fact = "x", run = "nope")) to "No run of this folder has the id nope.",
            listOf(Fact("k", fact = "x", run = "elsewhere")) to "No run of this folder has the id elsewhere.",
            listOf(Fact("-k", fact = "x")) to "`-k` is not a key",
            listOf(Fact("k", fact = " ")) to "The fact `k` says nothing",
            listOf(Fact("k", fact = "x".repeat(4001))) to "longer than 4000 characters",
            listOf(Fact("k", fact = "x", steps = List(61) { "s" })) to "has 61 steps; at most 60",
            listOf(Fact("k", fact = "x", steps = listOf("s".repeat(501)))) to "A step of `k` is longer than 500",
        )
        for ((facts, reason) in refusals) {
            // Every one of these refusals carries code 400.
            val refusal = assertFailsWith<CheckException> { store.submitFacts(folder, facts) }
            assertEquals(400, refusal.code)
            assertContains(refusal.message, reason)
        }
        // Sits at every limit: a 120-character key, a 4000-character fact and 60 steps of 500
        // characters, plus one blank step. The batch is accepted and the blank step is dropped, so
        // 60 steps remain; 61 non-blank steps are refused above.
        val limits = Fact("k".repeat(120), fact = "x".repeat(4000), steps = List(60) { "s".repeat(500) } + " ")
        assertEquals(60, store.submitFacts(folder, listOf(limits)).single().fact.steps.size)
    }

    @Test
    fun `a folder keeps at most 300 facts, and updates of kept keys pass at the cap`() = runBlocking {
        // Six calls of 50 new keys fill the folder to 300, k0 to k299.
        repeat(6) { call -> store.submitFacts(folder, List(50) { Fact("k${call * 50 + it}", fact = "x") }) }
        // Resending k0 and k1 at the cap passes because neither key is new, and k1's revision
        // becomes 2.
        assertEquals(2, store.submitFacts(folder, List(2) { Fact("k$it", fact = "changed") }).single { it.fact.key == "k1" }.fact.revision)
        // One new key at 300 is refused.
        assertContains(assertFailsWith<CheckException> { store.submitFacts(folder, listOf(Fact("new", fact = "x"))) }.message, "at most 300 facts and has 300")
    }

    @Test
    fun `a store that can't be read refuses changes and keeps its file`() = runBlocking {
        store.submitFacts(folder, listOf(Fact("cart", fact = "the total")))
        // Walks the knowledge folder for the single facts.json rather than building its path.
        val file = Files.walk(home.resolve("knowledge")).use { paths -> paths.filter { it.endsWith("facts.json") }.toList().single() }
        Files.writeString(file, "[{\"key\": ")
        // An unparsable file lists as no facts, but submit and forget fail with 503, and the next
        // assertion shows the file is left as it was.
        assertEquals(emptyList(), store.listKnownFacts(folder))
        assertEquals(503, assertFailsWith<CheckException> { store.submitFacts(folder, listOf(Fact("new", fact = "x"))) }.code)
        assertEquals(503, assertFailsWith<CheckException> { store.forgetFact(folder, "cart") }.code)
        assertEquals("[{\"key\": ", Files.readString(file))
    }

    @OptIn(ExperimentalPathApi::class)
    @Test
    fun `a fact citing a run holds until a newer run of its test fails, and one citing none is unchecked`() = runBlocking {
        // run-a passes at 500, before the facts are saved at 1000.
        run("run-a", CheckStatus.PASSED, 500)
        store.submitFacts(folder, listOf(Fact("code", fact = "read from the code"), Fact("cart", fact = "the total", run = "run-a")))
        suspend fun verdict() = store.listKnownFacts(folder).map { "${it.fact.key} ${it.state} ${it.since}" }
        // cart lists before code though code was sent first; since stays null while cart holds on
        // the run it cites, and code cites no run.
        assertEquals(listOf("cart HOLDS null", "code UNCHECKED null"), verdict())
        // run-b fails at 900, before the fact was saved at 1000, so cart still holds.
        run("run-b", CheckStatus.FAILED, 900)
        assertEquals("cart HOLDS null", verdict()[0])
        // run-c fails at 1500, after the save, so cart turns STALE and since names run-c.
        run("run-c", CheckStatus.FAILED, 1500)
        assertEquals("cart STALE run-c", verdict()[0])
        // A newer pass at 2000 brings HOLDS back, with since naming run-d.
        run("run-d", CheckStatus.PASSED, 2000)
        assertEquals("cart HOLDS run-d", verdict()[0])
        // With all runs gone, cart falls back to HOLDS with no since.
        home.resolve("runs").deleteRecursively()
        assertEquals("cart HOLDS null", verdict()[0])
    }
}
