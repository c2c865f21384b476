package app.runner

import com.altatix.process.ProcessResult
import com.altatix.process.ProcessSpec
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import kotlin.time.Duration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

/** Runs a program and waits for it. */
interface ProcessRunner {
    /**
     * Runs [spec] and returns how it ended; a non-zero exit does not throw. Throws a
     * [ProcessException] when the program cannot start or does not end within [timeout].
     */
    suspend fun run(spec: ProcessSpec, timeout: Duration): ProcessResult
}

/**
 * The runner of the program: it reads the output and errors side by side, and kills the program
 * with its children when it times out or the caller is cancelled.
 */
class ProcessOptions : ProcessRunner {
    override suspend fun run(spec: ProcessSpec, timeout: Duration): ProcessResult {
        val process = try {
            runInterruptible(Dispatchers.IO) {
                ProcessBuilder(spec.command).redirectErrorStream(spec.mergeStderr)
                    .redirectInput(ProcessBuilder.Redirect.from(java.io.File("/dev/null"))).start()
            }
        } catch (e: IOException) {
            throw ProcessException.ManagerStartError(spec.command, e)
        }
        val output = StringBuilder()
        val error = StringBuilder()
        val readers = listOf(
            thread(isDaemon = true) { output.append(process.inputStream.bufferedReader().readText()) },
            thread(isDaemon = true) { error.append(process.errorStream.bufferedReader().readText()) },
        )
        try {
            val ended = runInterruptible(Dispatchers.IO) {
                process.waitFor(timeout.inWholeMilliseconds, TimeUnit.MILLISECONDS).also { if (it) readers.forEach(Thread::join) }
            }
            if (!ended) throw ProcessException.ManagerOutputError(spec.command, "`${spec.command[0]}` did not end in $timeout.")
            val exit = process.exitValue()
            return ProcessResult(exit, output.toString(), error.toString(), exit == 0 || spec.ignoreExitCode)
        } finally {
            if (process.isAlive) process.killTree()
        }
    }
}

/** Kills the process and every process it started. */
fun Process.killTree() {
    descendants().forEach { it.destroyForcibly() }
    destroyForcibly()
}

/** A program that could not be run to its end. */
sealed class ProcessException(message: String, cause: Throwable? = null) : Exception(message, cause) {
    /** The program could not be started. */
    class ManagerStartError(val command: List<String>, cause: IOException) :
        ProcessException("`${command[0]}` could not be started: ${cause.message}", cause)

    /** The program did not end in time, or its output could not be read. */
    class ManagerOutputError(val command: List<String>, message: String) : ProcessException(message)
}
