package app.runner

import com.altatix.findbugs.CheckEvent
import com.altatix.findbugs.hunt.Hunt
import com.altatix.findbugs.hunt.HuntEnd
import java.nio.file.Path
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope

/** Runs [block], removes the hunt from its folder's in-flight set, then closes the hunt and publishes it. */
internal class HuntFinisher(
    private val coordinator: CheckCoordinator,
    private val block: suspend () -> HuntEnd,
    private val key: String,
    private val huntId: String,
    private val path: Path,
) {
    suspend fun run(scope: CoroutineScope) {
        val outcome =
            try {
                block()
            } catch (e: CancellationException) {
                leaveInFlight()
                throw e
            } catch (e: Exception) {
                // Any other failure still closes the hunt, with the outcome "interrupted".
                HuntEnd("interrupted")
            } catch (t: Throwable) {
                leaveInFlight()
                throw t
            }
        leaveInFlight()
        try {
            // Without a hunt store, nothing is published, though the hunt was already removed.
            val store = coordinator.huntStore ?: return
            val ended: Hunt = store.end(path, huntId, outcome.how, outcome.why) ?: return
            coordinator.events.emit(CheckEvent(type = "hunt", hunt = ended))
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the best-effort catch below never swallows it.
            throw e
        } catch (e: Exception) {
            // best-effort: failures while closing the hunt are ignored
        }
    }

    private fun leaveInFlight() {
        // computeIfPresent drops the folder's entry when removeFromSet returns null.
        coordinator.inFlight.computeIfPresent(key) { _, ids -> removeFromSet(huntId, ids) }
    }

    // Returns null once the set is empty so that the map entry is dropped.
    private fun removeFromSet(
        huntId: String,
        ids: Set<String>,
    ): Set<String>? = (ids - huntId).takeIf { it.isNotEmpty() }
}
