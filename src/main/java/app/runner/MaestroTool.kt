package app.runner

import com.altatix.mobilepilot.InstallProgress
import java.nio.file.Path

/** The Maestro command the app installs under [toolsDir] and runs flows with. */
class MaestroTool(private val toolsDir: Path) {
    /** The `maestro` command. */
    val maestroBin: Path get() = toolsDir.resolve("maestro").resolve("bin").resolve("maestro")

    /** Whether [maestroBin] is there and answers `--version`. Blocks. */
    fun isReady(): Boolean = TODO("issue 8: maestro")

    /** The name of the Maestro release the app installs, as a person reads it. */
    fun version(): String = TODO("issue 8: maestro")

    /** Downloads and unpacks Maestro, telling [progress] how far it got. Throws [InstallFailure]. */
    suspend fun download(progress: suspend (InstallProgress) -> Unit): Unit = TODO("issue 8: maestro")
}
