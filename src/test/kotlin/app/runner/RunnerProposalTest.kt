/*
 * Drives a runner proposal through CheckCoordinator. createRunner waits for the person's answer,
 * so each call runs in `async` while `answer` polls listProposals and completes the single pending
 * proposal. A no comes back as a CheckException with code 403. A yes saves the draft and starts
 * it, and RunnerResolver then lists it as running.
 */
package app.runner

import com.altatix.findbugs.runner.RunnerDraft
import java.nio.file.Files
import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.io.TempDir

/** `runner -` asks the person first: no refuses it, yes saves and starts it, and `runners` shows it running. */
class RunnerProposalTest {
    @TempDir
    lateinit var temp: Path

    @Test
    fun `a runner proposal answered no is refused and answered yes starts it`() = runBlocking {
        val home = temp.resolve("home")
        val folder = Files.createDirectories(temp.resolve("project"))
        // With a SupervisorJob, one failing child does not cancel the others in this scope; the
        // scope is cancelled at the end of the test.
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        val runs = RunStore(home)
        val client = RunClient(home, scope)
        val coordinator = CheckCoordinator(TestDispatcher(emptyList(), Notifier.default()), runs, IssueStore(home, runs), client,
            scope = scope, huntStore = HuntStore(home))
        // The command sleeps 30 seconds, so the runner is still running when its state is read.
        val draft = RunnerDraft("web", "sleep 30")
        suspend fun answer(yes: Boolean) {
            // Polls every 20 ms, for up to 10 seconds, until a proposal shows up; `single` then
            // requires exactly one to be pending.
            withTimeout(10.seconds) { while (coordinator.listProposals().isEmpty()) delay(20) }
            coordinator.completeProposal(coordinator.listProposals().single().id, yes)
        }

        // runCatching keeps the refusal inside the deferred result, so `await` hands back the
        // exception instead of throwing it.
        val declined = async { runCatching { coordinator.createRunner(folder, draft) } }
        answer(false)
        assertEquals(403, (declined.await().exceptionOrNull() as CheckException).code)

        val granted = async { coordinator.createRunner(folder, draft) }
        answer(true)
        assertEquals("running", granted.await().single().state)
        val listed = RunnerResolver(client).loadRunners(folder).single()
        assertEquals("web" to "running", listed.name to listed.state)
        // Stops every started run so the sleep process does not outlive the test.
        client.runs.value.forEach { client.stop(it.id) }
        scope.cancel()
    }
}
