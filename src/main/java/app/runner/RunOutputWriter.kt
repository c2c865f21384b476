package app.runner

import com.altatix.client.response.RunOutputResponse
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardOpenOption
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.runInterruptible

/**
 * Appends a runner-output page ([RunOutputResponse]) to [file] on disk, then
 * calls [onWrite] with the appended text and [file]'s directory.
 *
 * A non-null [RunOutputResponse.missing] adds one `[Runner output gap: ...]`
 * marker line, and each event that dropped output gets a
 * `[Runner dropped n bytes]` marker line before its text.
 */
class RunOutputWriter(private val onWrite: suspend (rawText: String, reportDir: Path) -> Unit, private val file: Path) : FlowCollector<RunOutputResponse> {
  suspend fun writeOutput(response: RunOutputResponse) {
    val raw = buildString {
      val missing = response.missing
      if (missing != null) appendLine("[Runner output gap: $missing]")
      for (event in response.events) {
        // Event text gets no added newline, so it must carry its own line breaks after each
        // marker.
        if (event.droppedBytes > 0) appendLine("[Runner dropped ${event.droppedBytes} bytes]")
        append(event.text)
      }
    }
    // APPEND without CREATE means file must already exist. An empty page still appends nothing and
    // calls onWrite with "".
    runInterruptible(Dispatchers.IO) {
      Files.writeString(file, raw, StandardOpenOption.APPEND)
    }
    onWrite(raw, file.parent)
  }

  /**
   * Pages passed to collect are written in arrival order, each finishing before the next.
   */
  override suspend fun emit(value: RunOutputResponse) {
    writeOutput(value)
  }
}
