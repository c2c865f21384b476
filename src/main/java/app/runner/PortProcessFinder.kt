package app.runner

import com.altatix.findbugs.target.Listening
import com.altatix.process.ProcessSpec
import kotlin.jvm.optionals.getOrNull
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * A [ListeningSource] backed by the host's `lsof`: it asks which process listens on `port`
 * (as `-Fp` field output), reads that PID's command line via [ProcessHandle], reads its
 * working directory from `lsof` too, and collects the PIDs of the process and its parents.
 * A failed `lsof` run yields [Listening.Unknown]; no listening PID yields [Listening.Nobody].
 */
class PortProcessFinder(
    private val runner: ProcessRunner = ProcessOptions(),
) : ListeningSource {

    override suspend fun fetchListening(port: Int): Listening = withContext(Dispatchers.IO) {
        val pidLines = runLsof(listOf("-nP", "-iTCP:$port", "-sTCP:LISTEN", "-Fp"))
            ?: return@withContext Listening.Unknown
        // Lines start with a field letter, so only the first "p" line with a numeric PID counts,
        // even if several processes listen on the port.
        val pid = pidLines.firstNotNullOfOrNull { it.removePrefix("p").takeIf { _ -> it.startsWith("p") }?.toLongOrNull() }
            ?: return@withContext Listening.Nobody

        val handle = ProcessHandle.of(pid).getOrNull()
        val commandLine = handle?.info()?.commandLine()?.getOrNull()
            ?: handle?.info()?.command()?.getOrNull()
            ?: "process $pid"

        // The working directory is null when lsof fails or prints no "n" line.
        val cwd = runLsof(listOf("-a", "-p", pid.toString(), "-d", "cwd", "-Fn"))
            ?.firstOrNull { it.startsWith("n") }
            ?.removePrefix("n")

        // The list starts with the listener itself, then its parents; if the process has already
        // exited, only its PID is kept.
        val pids = generateSequence(handle) { it.parent().getOrNull() }.map { it.pid() }.toList()
            .ifEmpty { listOf(pid) }

        Listening.Program(pid, commandLine, cwd, pids)
    }

    private suspend fun runLsof(args: List<String>): List<String>? = try {
        // lsof exits nonzero when nothing matches, so the exit code is ignored and empty output
        // means Nobody; only a ProcessException means Unknown.
        runner.run(ProcessSpec(command = listOf("lsof") + args, ignoreExitCode = true), timeout = timeout)
            .output.lines().filter { it.isNotEmpty() }
    } catch (_: ProcessException) {
        null
    }

    private companion object {
        val timeout: Duration = 3.toDuration(DurationUnit.SECONDS)
    }
}
