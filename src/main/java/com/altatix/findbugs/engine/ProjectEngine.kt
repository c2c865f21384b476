package com.altatix.findbugs.engine

import app.runner.InstallFailure
import app.runner.StepRecorder
import com.altatix.client.request.RunConfigurationRequest
import com.altatix.client.request.RunLaunch
import com.altatix.client.response.RunResponse
import com.altatix.runner.toolchain.TestCommand
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardOpenOption
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.async
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

class ProjectEngine {

  internal companion object {
    /** How long to wait for the output polling to catch up after a run has ended. */
    fun drainTimeout(): Duration = 400.milliseconds
  }

  internal sealed interface Ended {
    data object Passed : Ended
    data class Failed(val code: Int?) : Ended
    data object NoExitResponse : Ended
    data class Refused(val detail: String?) : Ended
  }

  /** Starts a test command as a run, records its output and waits for it to end. */
  private class RunTestCommand(
    private val specPath: String,
    private val command: TestCommand,
    private val recorder: StepRecorder,
    private val timeout: Duration,
    private val engine: ProjectEngine,
    private val path: Path,
    private val outputFile: Path,
  ) {
    suspend fun invokeWithScope(scope: kotlinx.coroutines.CoroutineScope): kotlin.Pair<Ended, String> {
      val request = RunConfigurationRequest(
        name = "Tests · " + specPath.substringAfterLast('/'),
        command = RunLaunch(
          type = "shell",
          program = "/bin/sh",
          arguments = command.command,
        ),
        cwd = command.cwd,
        toolchain = command.toolchain,
      )
      val run = try {
        // The request is sent outside cancellation so that, once started, the run has an id that
        // the stop below can target.
        withContext(NonCancellable) { sendRequest(engine, path, request) }
      } catch (failure: InstallFailure) {
        // A refused install ends with empty output and nothing written to the output file.
        return kotlin.Pair(Ended.Refused(failure.message), "")
      }

      val output = StringBuilder()
      val startedLine = "$ ${command.line}\n"
      // The command line goes into the file before polling starts, so it comes ahead of any run
      // output.
      runInterruptible(Dispatchers.IO) { Files.writeString(outputFile, startedLine, StandardOpenOption.APPEND) }
      recorder.append(startedLine)

      val polling = scope.async { pollResponse(engine, run, output, recorder, outputFile) }
      var waitFailure: Throwable? = null
      // A failure while waiting is held back and rethrown only after a live run is stopped.
      val finished: RunResponse? = try {
        withTimeoutOrNull(timeout) { awaitEnd(engine, run) }
      } catch (caught: Throwable) {
        waitFailure = caught
        null
      }

      // Stop the run if it is still going, whether the wait ended, timed out or failed.
      val live = getRunner(engine).runs().value.any { it.id == run.id && it.endedAt == null }
      if (live) {
        withContext(NonCancellable) { cancelIfRunning(engine, run) }
      }
      waitFailure?.let { throw it }

      // Polling gets at most drainTimeout() to finish; after that it is cancelled and the output
      // may be incomplete.
      withTimeoutOrNull(drainTimeout()) { awaitPending(polling) } ?: polling.cancel()

      val ended = when {
        // A timeout also gives NoExitResponse.
        finished == null -> Ended.NoExitResponse
        finished.exitCode == 0 -> Ended.Passed
        else -> Ended.Failed(finished.exitCode)
      }
      return kotlin.Pair(ended, output.toString())
    }
  }
}
