package app.runner

import com.altatix.findbugs.run.RunEvidence
import kotlinx.coroutines.CoroutineScope

/**
 * Task to store the collected [evidence].
 */
internal class SaveEvidence internal constructor(
    private val runner: MaestroRunner,
    private val evidence: RunEvidence
) {
    /**
     * Delegates to the runner's run store with the evidence fixed at construction.
     */
    internal suspend fun execute(scope: CoroutineScope) {
        runner.runStore.writeEvidence(evidence)
    }
}
