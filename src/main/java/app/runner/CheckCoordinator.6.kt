package app.runner

import com.altatix.client.request.RunConfigurationRequest
import com.altatix.client.request.RunLaunch
import com.altatix.findbugs.CheckEvent
import com.altatix.findbugs.runner.AppRunner
import com.altatix.findbugs.runner.RunnerDraft
import com.altatix.findbugs.runner.RunnerProposal
import java.nio.file.Path
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

internal class CheckCoordinator {

    private val config: SignInManager
    val backend: HuntStore
    private val checkStore: TestRunner2

    private val scope: CoroutineScope
    private val counter: AtomicLong

    /** Runner proposals awaiting approval, each with the deferred answer to it. */
    private val pendingProposals: ConcurrentHashMap<String, Pair<RunnerProposal, CompletableDeferred<Boolean>>>

    val limiter: RunnerResolver

    private class PendingRun(val job: Job, val deferred: CompletableDeferred<CheckEvent>)

    /**
     * Prunes the runner registry against the current run ids.
     * Fires at most once per [THRESHOLD] across concurrent callers; failures other than cancellation are ignored.
     */
    private fun pruneIdleRuns() {
        val now  = System.currentTimeMillis()
        val last = counter.get()
        if (now - last < THRESHOLD.inWholeMilliseconds) return
        /**
         * Only the caller whose compare-and-set wins launches a prune, so concurrent callers past
         * the threshold start at most one.
         */
        if (!counter.compareAndSet(last, now)) return
        scope.launch {
            try {
                runnerRegistry.pruneRuns(resultStore.getRunIds())
            } catch (e: CancellationException) {
                // Cancellation is rethrown so the scope can still cancel this job; only other
                // failures are swallowed.
                throw e
            } catch (e: Exception) {
                // pruning is best effort
            }
        }
    }

    /** Runner proposals currently awaiting approval. */
    fun listProposals(): List<RunnerProposal> = pendingProposals.values.map { it.first }

    /**
     * Resolves the named runner; if it is stopped, proposes starting it and returns the outcome
     * of that proposal.
     */
    suspend fun ensureRunning(checkoutPath: Path, name: String): List<AppRunner> {
        val resolved = limiter.resolveRunner(checkoutPath, name)
        // Only a stopped runner leads to a proposal; any other state is returned as resolved.
        if (resolved.state != "stopped") return listOf(resolved)
        val id = UUID.randomUUID().toString()
        val proposal = RunnerProposal(id, resolved)
        return proposeRunners(checkoutPath, proposal) {
            limiter.startRunners(checkoutPath, resolved.id)
        }
    }

    /**
     * Proposes a runner from [draft] when none with its name exists yet; otherwise ensures the
     * existing one is running.
     */
    suspend fun createRunner(checkoutPath: Path, draft: RunnerDraft): List<AppRunner> {
        val name = draft.name.trim()
        val command = draft.command.trim()
        // Values are trimmed first, so a whitespace-only name or command is rejected with 400 too.
        if (name.isEmpty() || command.isEmpty()) {
            throw CheckException(400, "A runner needs a `name` and the `command` that starts the program.")
        }
        val existing = limiter.loadRunners(checkoutPath)
        // The name match ignores case, so a draft differing only in case reuses the existing
        // runner.
        if (existing.any { it.name.equals(name, ignoreCase = true) }) {
            return ensureRunning(checkoutPath, name)
        }
        // A blank cwd falls back to "." and a blank url becomes null.
        val cwd = draft.cwd.trim().ifEmpty { "." }
        val url = draft.url?.trim()?.takeIf { it.isNotEmpty() }
        val config = draft.copy(name = name, command = command, cwd = cwd, url = url)
        val provisional = AppRunner("", name, command, "stopped", config.url)
        val proposalId = UUID.randomUUID().toString()
        val proposal = RunnerProposal(proposalId, provisional, config)
        return proposeRunners(checkoutPath, proposal) {
            // The command is passed to /bin/sh, so it is read with shell syntax.
            val launch = RunLaunch("shell", executable = "/bin/sh", command = command)
            val request = RunConfigurationRequest(name, launch, config.cwd, url = config.url)
            val record = runnerLauncher.runConfiguration(checkoutPath, request)
            limiter.startRunners(checkoutPath, record.id)
        }
    }
}
