/*
 * Checks ServerProbe.check, which either lets a test open its page (Served.Go) or refuses it with
 * a reason (Served.Refused). The probe is built from four parts: a ListeningSource object that
 * reports a fixed owner of the port, the RunClient holding saved runners, a StringValidator whose
 * answer comes from a lambda deciding whether an address answers, and 300 ms. The evidence of an
 * earlier run names the runner `web`, which the refusal reasons quote; passing null evidence means
 * no last runner is known.
 */
package app.runner

import com.altatix.client.request.RunConfigurationRequest
import com.altatix.client.request.RunLaunch
import com.altatix.findbugs.run.CheckStatus
import com.altatix.findbugs.run.RunEvidence
import com.altatix.findbugs.target.Listening
import com.altatix.findbugs.target.Served
import java.nio.file.Files
import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.io.TempDir

class ServerProbeTest {
    @TempDir
    lateinit var temp: Path

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val evidence = RunEvidence(CheckStatus.PASSED, null, "flow", runner = "web")

    /**
     * By default every address answers.
     */
    private fun probe(client: RunClient, listening: Listening, answers: (String) -> Boolean = { true }) = ServerProbe(
        object : ListeningSource { override suspend fun fetchListening(port: Int) = listening },
        client,
        object : StringValidator { override suspend fun validate(value: String) = answers(value) },
        300.milliseconds,
    )

    @Test
    fun `a free port is refused at once, an unknown owner goes once the page answers, and a silent page is explained`() = runBlocking {
        val client = RunClient(temp, scope)
        val dir = temp.resolve("app")
        assertEquals(
            Served.Refused("Nothing answers at localhost:4000, the page this test opens. `web` served it last time: start it, then run again."),
            probe(client, Listening.Nobody) { error("not probed") }.check(dir, "http://localhost:4000/", evidence),
        )
        assertEquals(Served.Go(), probe(client, Listening.Unknown).check(dir, "http://localhost:4000/", evidence))
        // A relative address has no host or port to check, so it goes even with nobody listening.
        assertEquals(Served.Go(), probe(client, Listening.Nobody).check(dir, "/relative", evidence))
        val ipv6Only = probe(client, Listening.Unknown) { "[::1]" in it }.check(dir, "http://127.0.0.1:4000/a?b=1", null)
        assertTrue("http://[::1]:4000/a?b=1 does: the app listens on [::1] only" in (ipv6Only as Served.Refused).reason, ipv6Only.reason)
        // Nothing answers at all, so the reason says the port is held but silent.
        val silent = probe(client, Listening.Unknown) { false }.check(dir, "http://localhost:4000/", null)
        assertTrue((silent as Served.Refused).reason.startsWith("Something holds port 4000, but nothing answered"), silent.reason)
    }

    @Test
    fun `a program under this folder's runner goes as that runner, and one from another folder is refused when the last runner is known`() = runBlocking {
        val client = RunClient(temp, scope)
        val dir = Files.createDirectories(temp.resolve("app"))
        // Saving a configuration for dir and starting it gives exactly one run, with a pid.
        client.start(client.saveConfiguration(dir, RunConfigurationRequest("web", RunLaunch("shell", command = "sleep 30"))).id)
        val run = client.runs.value.single()
        try {
            // This program started elsewhere, but its list of process ids includes the runner's
            // pid, so it goes as `web`.
            val owned = Listening.Program(1, "node server.js", "/elsewhere", listOf(1, run.pid!!))
            assertEquals(Served.Go("web"), probe(client, owned).check(dir, "http://localhost:4000/", evidence))
            // This list holds no pid of the runner, so with `web` known as the last runner the
            // program is refused.
            val other = Listening.Program(2, "node other.js", "/elsewhere", listOf(2, 1))
            assertEquals(
                Served.Refused("localhost:4000 is answered by another program now: node other.js (started in /elsewhere). " +
                    "It is not this folder's app: `web` served this test last time, and `web` is running, but not on this port. " +
                    "Start `web` on localhost:4000, or stop the other program, then run again."),
                probe(client, other).check(dir, "http://localhost:4000/", evidence),
            )
            // With no evidence, no last runner is known. The same program goes, and its
            // description is reported as the server.
            assertEquals(Served.Go(server = "node other.js (started in /elsewhere)"), probe(client, other).check(dir, "http://localhost:4000/", null))
        } finally {
            // Stops the sleep process and cancels the scope, even when an assertion fails.
            client.stop(run.id)
            scope.cancel()
        }
    }
}
