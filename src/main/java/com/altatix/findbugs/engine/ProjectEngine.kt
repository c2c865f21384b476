/*
 * Runs a project's own test commands against named files and turns how they ended into a saved
 * verdict. runTest checks the named files, asks the toolchains for commands, and runs each command
 * in turn with one shared deadline, each writing to one log file and its own reports folder.
 * RunTestCommand starts each command through the client as a shell run, streams its output and
 * waits for it to end, stopping it if it is still live. summarize then merges the framework
 * reports and picks the status, and the evidence is written to history even under cancellation.
 */
package com.altatix.findbugs.engine

import app.Framework
import app.Frameworks
import app.ProjectScope
import app.Toolchains
import app.runner.CanonicalPaths
import app.runner.InstallFailure
import app.runner.RunClient
import app.runner.RunStore
import app.runner.StepRecorder
import app.runner.TestRunner
import com.altatix.client.request.RunConfigurationRequest
import com.altatix.client.request.RunLaunch
import com.altatix.client.response.RunResponse
import com.altatix.findbugs.run.CheckStatus
import com.altatix.findbugs.run.RunEvidence
import com.altatix.runner.toolchain.TestCommand
import com.altatix.unittests.report.CaseStatus
import com.altatix.unittests.report.TestResults
import com.altatix.unittests.report.TestRun
import java.io.IOException
import java.nio.file.Files
import java.nio.file.InvalidPathException
import java.nio.file.Path
import java.nio.file.StandardOpenOption
import java.util.UUID
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.minutes
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Runs the named test files of a folder with the project's own test runners, and reads the
 * result.
 *
 * @property limit How long the whole run may take, across every runner.
 */
class ProjectEngine(
  private val client: RunClient,
  private val history: RunStore,
  data: Path,
  private val toolchains: Toolchains = Toolchains.standard(),
  private val frameworks: Frameworks = Frameworks.standard(),
  private val limit: Duration = 10.minutes,
) : TestRunner {
  /**
   * Stamped on every evidence this engine returns, blocked or not.
   */
  val engine: Engine = Engine.PROJECT

  /** Each run's log and reports are kept here, under the run's id. */
  private val runsDir: Path = data.toAbsolutePath().normalize().resolve("runs")

  /**
   * Saved specs go to this engine only when they are neither Playwright nor YAML specs; project
   * file sets always do, drafts never.
   */
  override fun canRun(ref: TestRef): Boolean =
    when (ref) {
      is TestRef.Saved ->
        !TestRef.isPlaywrightSpec(ref.path) && !TestRef.isYamlSpec(ref.path)
      is TestRef.Project -> true
      is TestRef.Draft -> false
    }

  override suspend fun runTest(
    path: Path,
    ref: TestRef,
    deviceSelector: String?,
    recorder: StepRecorder,
  ): RunEvidence {
    // A draft has no file in the folder to run, so it is refused outright rather than given a
    // blocked verdict.
    val files =
      when (ref) {
        is TestRef.Project -> ref.files
        is TestRef.Saved -> listOf(ref.path)
        is TestRef.Draft ->
          throw IllegalArgumentException("Save the project's test in its folder, then run it by its path.")
      }
    // Names are cleaned before any check: [" ./a.kt", "a.kt", ""] trims to "./a.kt" and "a.kt",
    // loses the "./" prefix, drops the empty one and dedupes to ["a.kt"].
    val named = files.map { it.trim().removePrefix("./") }.filter { it.isNotEmpty() }.distinct()
    require(named.isNotEmpty()) { "Name the test files to run, by their paths in the folder." }
    // Label from TestRef.Project: ["a", "b", "c"] gives "a and 2 more".
    val label = TestRef.Project(named).label
    val startedAt = System.currentTimeMillis()
    val root = runInterruptible(Dispatchers.IO) { CanonicalPaths.canonicalPath(path) }
    // Every named file must be a regular file inside the folder before any command is built.
    val outside =
      runInterruptible(Dispatchers.IO) {
        // Checked against the given path, not the canonical root, with links followed inside
        // isFileInside.
        named.filterNot { isFileInside(path, it) }
      }
    if (outside.isNotEmpty()) {
      return blockedEvidence(
        label,
        root,
        startedAt,
        "${outside.joinToString { "`$it`" }} ${if (outside.size == 1) "is not a file" else "are not files"}" +
          " of this folder. Name each test by its path from the folder's top.",
      )
    }
    // An empty list means no build file claims these files, which blocks the run before any folder
    // or log is made.
    val runners = runInterruptible(Dispatchers.IO) { toolchains.commandsFor(ProjectScope(path, named), named) }
    if (runners.isEmpty()) {
      return blockedEvidence(
        label,
        root,
        startedAt,
        "No test runner of this project runs ${named.joinToString { "`$it`" }}: no build file above it says how its tests run" +
          " (Gradle, Maven, package.json with Vitest or Jest, pytest, go," +
          " cargo, Swift, Deno), or it is not a test. Put the test beside the project's own tests.",
      )
    }

    val runId = UUID.randomUUID().toString()
    val runDir = runsDir.resolve(runId)
    val log = runDir.resolve("runner.log")
    // The run folder is created first because createFile needs its parent; createFile also fails
    // if the log already exists.
    runInterruptible(Dispatchers.IO) {
      Files.createDirectories(runDir)
      Files.createFile(log)
    }
    // The run id reaches the recorder before any command starts.
    recorder.record(runId, RunEvidence.LOCAL, null)

    // One deadline covers every runner of the run.
    val deadline = System.currentTimeMillis() + limit.inWholeMilliseconds
    val attempts = ArrayList<Attempt>()
    // Runners go in order, each with its own reports folder (reports/0, reports/1, ...). Each gets
    // whatever is left of the shared deadline: with a 10 minute limit and a first runner taking 7,
    // the second gets about 3, and once the deadline has passed a runner gets zero.
    for ((index, plain) in runners.withIndex()) {
      val framework = frameworks.forCommand(plain)
      val reports = runDir.resolve("reports/$index")
      runInterruptible(Dispatchers.IO) { Files.createDirectories(reports) }
      // Without a known framework the command runs as given, and no results are read for it.
      val command = framework?.withReports(plain, reports) ?: plain
      val begin = System.currentTimeMillis()
      val (ended, output) =
        runCommand(
          project = path,
          command = command,
          label = label,
          log = log,
          recorder = recorder,
          limit = (deadline - begin).coerceAtLeast(0).milliseconds,
        )
      val results =
        runInterruptible(Dispatchers.IO) {
          // The start time and console output go along with the reports folder, for the framework
          // to read its results.
          framework?.readResults(TestRun(command, path, reports, begin, output))
        }
      attempts += Attempt(command, framework, ended, results)
      // The first runner that does not pass ends the loop, so the last attempt is the one that
      // decided the outcome.
      if (ended != Ended.Passed) break
    }

    val evidence = summarize(attempts, named, label, root, runId, startedAt, log)
    // The verdict is saved even if the caller is cancelled meanwhile.
    withContext(NonCancellable) { history.writeEvidence(evidence) }
    return evidence
  }

  /** How one runner's command stopped. */
  private sealed interface Ended {
    data object Passed : Ended

    /**
     * The exit code can be null when the finished run reports none.
     */
    data class Failed(val exit: Int?) : Ended

    /** It ran out of time and was stopped. */
    data object Late : Ended

    /**
     * Carries the install failure's message; such an attempt has empty output.
     */
    data class Refused(val reason: String) : Ended
  }

  /**
   * One runner's command as run, the framework that matched it (if any), how it ended and what its
   * reports held.
   */
  private class Attempt(
    val command: TestCommand,
    val framework: Framework?,
    val ended: Ended,
    val results: TestResults?,
  )

  /**
   * Runs one command and waits for it at most [limit]; returns how it ended and the console
   * output it left in [log].
   *
   * @param limit Time left for the whole run: how long until we give up on this command.
   */
  private suspend fun runCommand(
    project: Path,
    command: TestCommand,
    label: String,
    log: Path,
    recorder: StepRecorder,
    limit: Duration,
  ): Pair<Ended, String> =
    coroutineScope { RunTestCommand(label, command, recorder, limit, this@ProjectEngine, project, log).run(this) }

  /** The client that starts this engine's runs. */
  internal fun getClient(): RunClient = client

  /** The run with [id], while the client still lists it. */
  internal fun findRun(id: String): RunResponse? = client.findRun(id)

  /** Whether [name] resolves, links followed, to a regular file inside [project]. */
  private fun isFileInside(project: Path, name: String): Boolean =
    try {
      // Both sides are real paths, so links and ".." cannot carry a name outside; Path.startsWith
      // compares whole parts, so "/p/ab" does not count as inside "/p/a". Missing files throw
      // IOException and give false.
      val root = project.toRealPath()
      val named = project.resolve(name).toRealPath()
      named.startsWith(root) && Files.isRegularFile(named)
    } catch (_: IOException) {
      false
    } catch (_: InvalidPathException) {
      false
    }

  /**
   * Names with a slash stay as they are; a bare "LoginTest.kt" becomes the first named path ending
   * in it, such as "src/test/LoginTest.kt", and stays bare if none matches.
   */
  private fun resolveFileName(name: String, files: List<String>): String =
    if ('/' in name) name else files.firstOrNull { it.substringAfterLast('/') == name } ?: name

  /** The run's last attempt owns the outcome. */
  private fun summarize(
    attempts: List<Attempt>,
    files: List<String>,
    label: String,
    root: String,
    runId: String,
    startedAt: Long,
    log: Path,
  ): RunEvidence {
    // Results of every attempt are added together; null when no attempt produced any, such as when
    // no framework matched.
    val results = attempts.mapNotNull { it.results }.reduceOrNull { total, next -> total + next }
    // A case's bare file name is mapped back to the named path it came from.
    val tests =
      results?.cases?.map { case -> case.copy(file = case.file?.let { name -> resolveFileName(name, files) }) }
        ?: emptyList()
    val failing = tests.filter { it.status == CaseStatus.FAILED }
    // Never empty here: runTest only gets this far with at least one runner, and each loop turn
    // adds an attempt.
    val last = attempts.last()
    val (status, because) =
      when (last.ended) {
        is Ended.Refused -> CheckStatus.BLOCKED to last.ended.reason

        Ended.Late ->
          CheckStatus.BLOCKED to
            "The tests did not finish in ${limit.inWholeMinutes} minutes and were stopped." +
            " The console has how far they got."

        Ended.Passed ->
          when {
            // Exit 0 with reports that list no case counts as blocked; exit 0 without any reports
            // passes.
            results != null && tests.isEmpty() ->
              CheckStatus.BLOCKED to
                "No test ran: the files named hold no test the framework found." +
                " Check the test's name and where it is."

            // With no case passed, for example all skipped, success proves nothing and the run is
            // blocked.
            results != null && tests.none { it.status == CaseStatus.PASSED } ->
              CheckStatus.BLOCKED to
                "Every test in these files was skipped (${tests.size}), so nothing was checked." +
                " The console says why: a disabled test, or something the tests need that is not running (a database, Docker)." +
                " Make it run, or skip this line and say why."

            else -> CheckStatus.PASSED to null
          }

        is Ended.Failed ->
          when {
            // A failed case from any attempt makes the whole run FAILED.
            failing.isNotEmpty() -> CheckStatus.FAILED to null

            // Only the last attempt's own cases count here: none, from a framework that builds
            // before testing, points to a build failure.
            last.results?.cases.isNullOrEmpty() && last.framework?.buildsFirst() == true ->
              CheckStatus.BLOCKED to
                "The tests did not run: the build failed before them (often a compile error in the test or the code)." +
                " The console says why: fix it and run again."

            // Cases ran and none failed across the run, yet the command exited non-zero.
            last.results?.cases?.isNotEmpty() == true ->
              CheckStatus.BLOCKED to
                "Every test that ran passed, and the command still failed (exit ${last.ended.exit})." +
                " The console says why."

            else -> CheckStatus.FAILED to null
          }
      }
    val reasons: List<String> =
      when {
        // Each failing case becomes "suite > name: message", with empty parts left out: suite
        // "Login", name "rejects" and no message give "Login > rejects: failed".
        failing.isNotEmpty() -> failing.map { case ->
          val scope = listOf(case.suite, case.name).filter { it.isNotEmpty() }.joinToString(" > ")
          "$scope: ${case.message ?: "failed"}"
        }

        // A FAILED status with no failing case gets one line with the exit code.
        status == CheckStatus.FAILED ->
          listOf("The tests failed (exit ${(last.ended as? Ended.Failed)?.exit}). The console says which and why.")

        else -> emptyList()
      }
    // Exit code is 0 for Passed, the run's code for Failed and null for Late or Refused. Commands
    // join with " && " in run order, and the distinct framework labels join with commas, or null
    // when none matched.
    return RunEvidence(
      status,
      null,
      flow = label,
      exitCode = when (val end = last.ended) { is Ended.Failed -> end.exit; Ended.Passed -> 0; else -> null },
      failures = reasons,
      report = results?.files?.firstOrNull(),
      log = log.toString(),
      error = because,
      id = runId,
      root = root,
      startedAt = startedAt,
      endedAt = System.currentTimeMillis(),
      command = attempts.joinToString(" && ") { it.command.line },
      engine = engine,
      framework = attempts.mapNotNull { it.framework?.label }.distinct().joinToString(", ").takeIf { it.isNotEmpty() },
      tally = results?.tally,
      cases = tests,
    )
  }

  /** A blocked verdict for a run that never started a command. */
  private fun blockedEvidence(label: String, root: String, startedAt: Long, because: String) = RunEvidence(
    CheckStatus.BLOCKED,
    null,
    flow = label,
    error = because,
    root = root,
    startedAt = startedAt,
    engine = engine,
  )

  /**
   * Bounds how long RunTestCommand waits for output polling after the run has ended.
   */
  private companion object {
    /** How long to wait for the output polling to catch up after a run has ended. */
    fun drainTimeout(): Duration = 400.milliseconds
  }

  /** Starts a test command as a run, records its output and waits for it to end. */
  private class RunTestCommand(
    private val label: String,
    private val command: TestCommand,
    private val recorder: StepRecorder,
    private val timeout: Duration,
    private val engine: ProjectEngine,
    private val path: Path,
    private val outputFile: Path,
  ) {
    /**
     * Starts the run, streams its output, waits within the timeout, stops the run if it is still
     * live, then drains the output and maps the exit code to an Ended.
     */
    suspend fun run(scope: CoroutineScope): Pair<Ended, String> {
      val request = RunConfigurationRequest(
        name = "Tests · " + label.substringAfterLast('/'),
        launch = RunLaunch(
          mode = "shell",
          executable = "/bin/sh",
          command = command.command,
        ),
        cwd = command.cwd,
        toolchain = command.toolchain,
      )
      // Cancellation cannot cut the start short, so a run that starts is returned here and can be
      // stopped below.
      val run = try {
        withContext(NonCancellable) { ProjectEngineStartRun(engine, path, request).startRun(this) }
      } catch (failure: InstallFailure) {
        // An install failure never reaches a running command; it becomes Refused with no output.
        return Pair(Ended.Refused(failure.message), "")
      }

      val output = StringBuilder()
      // The log and the recorder both begin with "$ " and the command line, before any of the
      // command's own output.
      val startedLine = "$ ${command.line}\n"
      runInterruptible(Dispatchers.IO) { Files.writeString(outputFile, startedLine, StandardOpenOption.APPEND) }
      recorder.recordMessage(startedLine)

      // Polling runs in runCommand's coroutineScope and fills the output builder, the recorder and
      // the log file as the run prints.
      val polling = scope.async { ProjectEngineCollectOutput(engine, run, output, recorder, outputFile).collectOutput(this) }
      var waitFailure: Throwable? = null
      val finished: RunResponse? = try {
        // Waits until the client's run list shows this run ended, then fetches the full run,
        // falling back to its status. Running out of time gives null, which later becomes Late.
        withTimeoutOrNull(timeout) {
          engine.getClient().runs.first { ProjectEngineRunEnded(run.id).hasEndedRun(it) }
          ProjectEngineFetchRun(engine, run).fetchRun(this) ?: ProjectEngineFetchRunStatus(engine, run).fetchRunStatus(this)
        }
      } catch (caught: Throwable) {
        waitFailure = caught
        null
      }

      // Stop the run if it is still going, whether the wait ended, timed out or failed.
      val live = engine.getClient().runs.value.any { it.id == run.id && it.endedAt == null }
      if (live) {
        withContext(NonCancellable) { engine.getClient().stop(run.id) }
      }
      // Any failure of the wait, cancellation included, is thrown again only after the run has
      // been stopped.
      waitFailure?.let { throw it }

      // Polling gets 400 ms to catch up and is then cancelled; otherwise runCommand's
      // coroutineScope would keep waiting for it.
      withTimeoutOrNull(drainTimeout()) { ProjectEngineAwaitDeferred(polling).awaitDeferred(this) } ?: polling.cancel()

      val ended = when {
        // A timeout gives Late.
        finished == null -> Ended.Late
        // Only exit 0 passes; any other code, or none at all, becomes Failed with that code.
        finished.exitCode == 0 -> Ended.Passed
        else -> Ended.Failed(finished.exitCode)
      }
      return Pair(ended, output.toString())
    }
  }
}
