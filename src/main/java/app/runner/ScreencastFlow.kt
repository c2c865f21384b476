package app.runner

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds
import kotlin.time.TimeSource

/**
 * Streams JPEG frames from the screencast of the process reported by [pidProvider].
 * Polls for the pid and its DevTools port until [processTimeout] has passed; the stream ends
 * when the process is found dead or when the screencast ends.
 */
class ScreencastFlow(
  private val pidProvider: suspend () -> Long?,
) : ScreencastSource {

  override fun frames(): Flow<ByteArray> = flow {
    // A monotonic mark keeps wall-clock changes from shortening or stretching the 60-second limit.
    val deadline = TimeSource.Monotonic.markNow()
    while (true) {
      // Give up once no port has been found within processTimeout.
      if (deadline.elapsedNow() > processTimeout) return@flow

      val pid = pidProvider()
      val port = if (pid == null) {
        null // no pid yet — keep polling
      } else {
        // A dead or unknown pid ends the stream at once instead of polling until the timeout. Both
        // blocking checks run on the IO dispatcher and can be cancelled mid-call.
        if (!runInterruptible(Dispatchers.IO) { isProcessAlive(pid) }) return@flow
        runInterruptible(Dispatchers.IO) { findPortFor(pid) }
      }
      if (port != null) {
        emitAll(FrameOptions(port).frames().map { it.jpeg })
        // No new poll follows, even if time remains before the timeout.
        return@flow // the screencast ended
      }

      delay(pollInterval)
    }
  }

  /**
   * An empty handle, meaning no such process, counts as not alive.
   */
  private fun isProcessAlive(pid: Long) = ProcessHandle.of(pid).map { it.isAlive }.orElse(false)

  /** Finds the CDP port for [pid]: via CLI flag if available, else via DevToolsActivePort file. */
  private fun findPortFor(pid: Long) = DebugPortFinder.findPort(pid)

  private companion object {
    val pollInterval = 300.milliseconds
    val processTimeout = 60.seconds
  }
}
