/*
 * Turns each streamed output message into text and writes that chunk to the shared builder, the
 * log file and the step recorder, in that order.
 */
package com.altatix.findbugs.engine

import com.altatix.client.response.RunOutputResponse

import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardOpenOption

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.runInterruptible

import app.runner.StepRecorder

internal class ProjectEngineOutputWriter(
  private val builder: StringBuilder,
  private val logSink: StepRecorder,
  private val logPath: Path,
) : FlowCollector<RunOutputResponse> {
  override suspend fun emit(value: RunOutputResponse) = writeChunk(value)

  suspend fun writeChunk(response: RunOutputResponse) {
    val chunk = buildString {
      // A reported gap becomes one marker line placed before any event text.
      response.missing
        ?.let { missing ->
          append("[Runner output gap: $missing]")
          append('\n')
        }
      response
        .events
        .forEach { event ->
          if (event.droppedBytes > 0) {
            append("[Runner dropped ${event.droppedBytes} bytes]")
            append('\n')
          }
          append(event.text)
        }
    }
    // With no gap and no event text, nothing is written anywhere.
    if (chunk.isEmpty()) return

    builder.append(chunk)
    // The blocking append runs on the IO dispatcher and can be interrupted on cancellation;
    // without CREATE, the log file must already exist.
    runInterruptible(Dispatchers.IO) { Files.writeString(logPath, chunk, StandardOpenOption.APPEND) }
    logSink.recordMessage(chunk)
  }
}
