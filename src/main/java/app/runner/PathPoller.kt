package app.runner

import com.altatix.findbugs.step.FlowStep
import java.nio.file.Path
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.runInterruptible

/**
 * Pass the current steps to [onSteps] once, then poll the [runDir] and pass them again
 * whenever the check on it reports true.
 */
internal class PathPoller internal constructor(
    private val reader: MaestroLogReader,
    private val runDir: Path,
    private val onSteps: suspend (List<FlowStep>) -> Unit
) {
    internal suspend fun runLoop(scope: CoroutineScope) {
        // The first pass runs before any delay, so callers get steps without waiting an interval.
        onSteps(reader.steps)
        while (true) {
            delay(MaestroRunner.timeouts.pollInterval)
            // runInterruptible moves the blocking folder check to the IO pool and lets cancellation
            // interrupt it.
            val matched = runInterruptible(Dispatchers.IO) { reader.hasMatchingStep(runDir) }
            if (matched) onSteps(reader.steps)
        }
    }
}
