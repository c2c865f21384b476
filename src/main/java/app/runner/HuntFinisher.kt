package app.runner

import com.altatix.findbugs.CheckEvent
import com.altatix.findbugs.hunt.Hunt
import com.altatix.findbugs.hunt.HuntEnd
import java.nio.file.Path
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow

/** Runs [block], removes the run from its hunt's tracking, then closes the hunt and publishes it. */
internal class HuntFinisher(
    private val checker: CheckCoordinator,
    private val block: suspend () -> HuntEnd,
    private val huntId: String,
    private val runId: String,
    private val path: Path,
) {
    suspend fun run(scope: CoroutineScope) {
        val outcome =
            try {
                block()
            } catch (e: CancellationException) {
                removeRun()
                throw e
            } catch (e: Exception) {
                // Any other failure still closes the hunt, with the outcome "interrupted".
                HuntEnd("interrupted")
            } catch (t: Throwable) {
                removeRun()
                throw t
            }
        removeRun()
        try {
            // Without a listener, nothing is published, though the run was already removed.
            val listener = checker.listener ?: return
            val ended: Hunt = listener.end(path, runId, outcome.how, outcome.why) ?: return
            (checker.events as MutableSharedFlow).emit(CheckEvent(type = "hunt", hunt = ended))
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the best-effort catch below never swallows it.
            throw e
        } catch (e: Exception) {
            // best-effort: failures while closing the hunt are ignored
        }
    }

    private fun removeRun() {
        // computeIfPresent drops the hunt's entry when removeFromSet returns null.
        checker.tagsByRunId.computeIfPresent(huntId) { key, ids -> removeFromSet(runId, key, ids) }
    }

    // Returns null once the set is empty so that the map entry is dropped.
    private fun removeFromSet(
        runId: String,
        k: String,
        ids: Set<String>,
    ): Set<String>? = (ids - runId).takeIf { it.isNotEmpty() }
}
