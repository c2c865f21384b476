package app.runner

import com.altatix.findbugs.step.FlowStep
import java.nio.file.Path
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.runInterruptible

/**
 * Pass the current steps to [onMatch] once, then poll the [path] and pass them again
 * whenever the check on it reports true.
 */
internal class PathPoller internal constructor(
    private val reader: MaestroLogReader,
    private val path: Path,
    private val onMatch: suspend (List<FlowStep>) -> Unit
) {
    internal suspend fun runLoop(scope: CoroutineScope) {
        // The first pass runs before any delay, so callers get steps without waiting an interval.
        onMatch(reader.steps)
        while (true) {
            delay(MaestroRunner.timeouts.pollInterval)
            // runInterruptible moves the blocking path check to the IO pool and lets cancellation
            // interrupt it.
            val matched = runInterruptible(Dispatchers.IO) { reader.hasMatchingStep(path) }
            if (matched) onMatch(reader.steps)
        }
    }
}
