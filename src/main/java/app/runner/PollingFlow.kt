package app.runner

import kotlin.time.Duration
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

/** Polls [produce] on an interval, emitting each result only when it differs from the last. */
object PollingFlow {

    /**
     * Each null result counts toward stopping. Five in a row end the flow. A non-null result
     * resets the count.
     */
    fun pollDistinct(intervalProvider: () -> Duration, produce: suspend () -> ByteArray?): Flow<ByteArray> =
        flow {
            var previous: ByteArray? = null
            var consecutiveFailures = 0
            // Stops after 5 consecutive null results.
            while (consecutiveFailures < 5) {
                val bytes = produce()
                if (bytes == null) {
                    consecutiveFailures++
                } else {
                    consecutiveFailures = 0
                    // contentEquals is false against a null previous, so the first non-null result
                    // is always emitted.
                    if (!bytes.contentEquals(previous)) {
                        emit(bytes)
                        previous = bytes
                    }
                }
                // The interval is re-read on every pass, including after failures, so changes take
                // effect on the next wait.
                delay(intervalProvider())
            }
        }
}
