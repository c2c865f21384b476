package app.runner

import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import kotlin.jvm.optionals.getOrNull

/**
 * Finds the Chrome DevTools port of a process tree from the command lines of its descendants.
 *
 * For each descendant that carries a `--remote-debugging-port=` flag:
 * 1. A flag value in 1..65535 is the port.
 * 2. Otherwise (e.g. `0`), the port is read from `DevToolsActivePort` in that process's
 *    `--user-data-dir`.
 */
internal object DebugPortFinder {

  fun findPort(pid: Long): Int? {
    val root = ProcessHandle.of(pid).getOrNull() ?: return null
    // Only descendants are scanned, so a flag on the root process itself is never seen.
    val args = root.descendants().map { it.argumentsOf() }.toList()
    return findPortInArgs(args) { path -> path.readFirstLine() }
  }

  /**
   * Scans the argument vectors of a process subtree, one process at a time.
   *
   * [readFile] reads the first line of a `DevToolsActivePort` file, or returns null.
   */
  fun findPortInArgs(
    args: List<List<String>>,
    readFile: (Path) -> String?,
  ): Int? {
    for (argv in args) {
      // The first matching flag in a process's arguments wins. A process without the flag is
      // skipped.
      val flagValue = argv.firstNotNullOfOrNull { arg ->
        arg.removePrefix("--remote-debugging-port=").takeIf { arg.startsWith("--remote-debugging-port=") }
      } ?: continue
      // A non-numeric flag value skips this process without trying its data dir.
      val port = flagValue.toIntOrNull() ?: continue
      // Values such as 0 or 70000 fall through to the port file.
      if (port in 1..65535) return port
      // The flag holds no usable port: fall back to DevToolsActivePort in the same process's data dir.
      val dataDir = argv.firstNotNullOfOrNull { arg ->
        arg.removePrefix("--user-data-dir=").takeIf { arg.startsWith("--user-data-dir=") }
      } ?: continue
      val portFile = Path.of(dataDir).resolve("DevToolsActivePort")
      val portNumber = readFile(portFile)?.trim()?.toIntOrNull()
      // Bad or missing file content moves on to the next process rather than ending the search.
      if (portNumber != null && portNumber in 1..65535) return portNumber
    }
    return null
  }

  // Empty when the process's arguments are not available.
  private fun ProcessHandle.argumentsOf(): List<String> =
    info().arguments().getOrNull()?.toList() ?: emptyList()

  private fun Path.readFirstLine(): String? =
    try {
      // A missing or unreadable file yields null, as does an empty one.
      Files.readAllLines(this).firstOrNull()
    } catch (_: IOException) {
      null
    }
}
