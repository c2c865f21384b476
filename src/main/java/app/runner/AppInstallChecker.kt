package app.runner

import com.altatix.findbugs.target.TestDevice
import com.altatix.process.ProcessResult
import com.altatix.process.ProcessSpec
import java.util.concurrent.CancellationException
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

/**
 * Per-device install probe — confirms an app is installed on a
 * given device.
 *
 * Implementation:
 *
 *  - Android: shells out to `adb -s <udid> shell pm path <pkg>`.
 *    At least one `package:` line → installed. Known
 *    "not installed" exit (1 + empty output) → false. Any other
 *    failure (adb missing, device unreachable, malformed args,
 *    timeout) → null.
 *  - iOS: shells out to `xcrun simctl get_app_container
 *    <udid> <bundle>`. Exit 0 → installed. A `code=2` /
 *    `No such file or directory` output fragment → explicit
 *    absence (false). All other failures → null.
 *
 * Timeout / spawn convention: true, false, OR null. Null means
 * "couldn't probe — skip the gate".
 *
 * Safety: the [packageName] argv element is regex-validated
 * against `[A-Za-z0-9_][A-Za-z0-9._-]{0,254}` BEFORE any
 * subprocess is constructed. An invalid identifier silently
 * returns null (skip the gate) rather than feeding the spawn,
 * so shell metachars and other junk never reach the tool.
 */
class AppInstallChecker(
    private val processRunner: ProcessRunner = ProcessOptions(),
    private val xcrunPath: String = "/usr/bin/xcrun",
) : DeviceChecker {
    override suspend fun hasApp(
        device: TestDevice,
        packageName: String,
    ): Boolean? {
        // Defense-in-depth: argv element regex check before
        // reaching the subprocess. Returns null (skip the
        // gate) rather than throwing.
        if (!packageNamePattern.matches(packageName)) return null
        // Wrap the host-tool spawn so a single failed probe
        // (timeout / build-tools missing / spawn failure on a sick
        // host) becomes "skip the gate" instead of propagating and
        // failing the whole launch.
        return if (device.platform == "iOS") {
            isInstalledOnIos(device.id, packageName)
        } else {
            // Any platform string other than exactly "iOS" takes the adb path.
            isInstalledOnAndroid(device.id, packageName)
        }
    }

    // ── Android ──────────────────────────────────────────────

    private suspend fun isInstalledOnAndroid(
        serial: String,
        packageName: String,
    ): Boolean? {
        // adb path resolution is synchronous, so dispatch to IO.
        val adb = runInterruptible(Dispatchers.IO) { DeviceLister.findAdbPath() }
        // A null result from a spawn failure or timeout skips the gate before any output is
        // inspected.
        val result =
            runCommand(listOf(adb, "-s", serial, "shell", "pm", "path", packageName))
                ?: return null
        // Any `package:` line means the package resolves.
        if (result.output.lineSequence().any { it.startsWith("package:") }) return true
        // pm path: exit 1 + empty output = package not installed.
        // Any other shape is uncertainty: skip the gate.
        if (result.exitCode == 1 && result.output.isBlank()) return false
        // Exit 0 with no package: line, or exit 1 with an error message, is neither proof nor
        // miss.
        return null
    }

    // ── iOS ──────────────────────────────────────────────────

    private suspend fun isInstalledOnIos(
        udid: String,
        packageName: String,
    ): Boolean? {
        val result =
            runCommand(listOf(xcrunPath, "simctl", "get_app_container", udid, packageName))
                ?: return null
        // Success is decided before output is read, so a success result containing a miss fragment
        // still counts as installed.
        if (result.ok) return true
        // These output fragments mark a specific miss; any other
        // failure is uncertainty.
        if (result.output.contains("code=2") ||
            result.output.contains("No such file or directory")
        ) {
            return false
        }
        return null
    }

    // ── Helpers ──────────────────────────────────────────────

    /**
     * Run [args] with the default timeout and return the captured
     * result. Both "couldn't spawn" and "timed out" are uncertainty,
     * not absence — both surface as null so callers skip the gate.
     */
    private suspend fun runCommand(args: List<String>): ProcessResult? =
        try {
            // mergeStderr puts error text into output, which both the iOS fragment checks and the
            // Android blank-output check read.
            processRunner.run(ProcessSpec(command = args, mergeStderr = true), defaultTimeout)
        } catch (e: CancellationException) {
            // Rethrown so caller cancellation still propagates instead of becoming a null "skip
            // the gate". Only ProcessException maps to null, and any other exception escapes.
            throw e
        } catch (_: ProcessException) {
            null
        }

    /**
     * The pattern accepts 1 to 255 characters, so "com.example.app" passes while "-x", ".a" and
     * "a/b" fail.
     */
    private companion object {
        /** Timeout for each adb / simctl call. */
        private val defaultTimeout = 5.seconds

        /** Common Android / iOS package name shape. Matched in full;
         *  rejects shell metachars, path separators, and any
         *  leading dash. */
        private val packageNamePattern = Regex("""[A-Za-z0-9_][A-Za-z0-9._-]{0,254}""")
    }
}
