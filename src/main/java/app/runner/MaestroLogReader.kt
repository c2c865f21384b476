package app.runner

import com.altatix.findbugs.step.FlowStep
import com.altatix.findbugs.step.FlowSteps
import com.altatix.findbugs.step.StepProgress
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.channels.FileChannel
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardOpenOption
import java.nio.file.attribute.BasicFileAttributes
import kotlin.io.path.name

/**
 * Incremental reader of Maestro's `logs/maestro.log` while a run is in-flight. The log is looked up
 * under the given hint directory until it is found, then remembered. Each poll reads the bytes
 * appended since the last complete line and feeds those lines to a [StepProgress]; a trailing
 * partial line is held until it completes.
 */
internal class MaestroLogReader(flow: FlowSteps) {

    private val progress = StepProgress(flow)
    private var logFile: Path? = null
    private var offset: Long = 0L

    /** Current flat step snapshot. */
    val steps: List<FlowStep>
        get() = progress.buildSteps()

    /** Read any new log lines. Returns true if any carried a step marker (status change). */
    fun hasMatchingStep(hint: Path): Boolean {
        // The search repeats each poll until the log appears, then the path is cached.
        val file = logFile ?: findLogFile(hint)?.also { logFile = it } ?: return false
        val fresh = try {
            readCompleteLines(file)
        } catch (_: IOException) {
            // The offset is unchanged on failure, so the next poll retries the same bytes.
            return false
        }
        var moved = false
        // forEach rather than any, so every line reaches progress even after a marker.
        fresh.lineSequence().forEach { if (progress.consumeLine(it)) moved = true }
        return moved
    }

    /** Read from the last offset through the final newline; keep any partial trailing line for next poll. */
    private fun readCompleteLines(file: Path): String {
        val out = ByteArrayOutputStream()
        FileChannel.open(file, StandardOpenOption.READ).use { ch ->
            val buf = ByteBuffer.allocate(64 * 1024)
            var pos = offset
            while (true) {
                buf.clear()
                val n = ch.read(buf, pos)
                if (n <= 0) break
                out.write(buf.array(), 0, n)
                pos += n
            }
        }
        val bytes = out.toByteArray()
        val lastNewline = bytes.lastIndexOf('\n'.code.toByte())
        if (lastNewline < 0) return ""
        // Advance only past the last newline, so a trailing partial line is read again on the next
        // poll. Example: 100 bytes read with the last newline at index 89 moves offset by 90 and
        // re-reads 10 bytes.
        offset += (lastNewline + 1).toLong()
        // The final newline is excluded, so lineSequence yields no empty trailing line.
        return String(bytes, 0, lastNewline, Charsets.UTF_8)
    }

    private fun findLogFile(hint: Path): Path? = try {
        Files.find(hint, 4, ::isMaestroLog).use { stream -> stream.findFirst().orElse(null) }
    } catch (_: IOException) {
        null
    }

    private companion object {
        /** Matches `…/logs/maestro.log`; [Files.find]'s filter is a BiPredicate over (path, attrs). */
        fun isMaestroLog(path: Path, attrs: BasicFileAttributes): Boolean =
            attrs.isRegularFile && path.name == "maestro.log" && path.parent?.name == "logs"
    }
}
