package app.runner

import com.altatix.client.Json
import com.altatix.findbugs.target.TestDevice
import com.altatix.process.ProcessSpec
import java.nio.file.Files
import java.nio.file.Path
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.runInterruptible

/** Lists locally-connected Android and iOS devices. */
object DeviceLister {

    /**
     * Runs the Android and iOS lookups concurrently in one scope and returns the Android devices
     * first, then the iOS ones.
     */
    suspend fun listDevices(): List<TestDevice> = coroutineScope {
        val android = async { listAndroidDevices() }
        val ios = async { listIosDevices() }
        android.await() + ios.await()
    }

    /**
     * Resolve the platform `adb` executable. Checks the standard SDK locations
     * before falling back to bare `adb`.
     */
    fun findAdbPath(): String {
        val home = Path.of(System.getProperty("user.home"))
        // Order sets priority: ANDROID_HOME, then ANDROID_SDK_ROOT, then the default macOS, Linux
        // and Windows SDK locations; listOfNotNull drops unset variables.
        val candidateRoots = listOfNotNull(
            System.getenv("ANDROID_HOME"),
            System.getenv("ANDROID_SDK_ROOT"),
        ).map(Path::of) + listOf(
            home.resolve("Library/Android/sdk"), // macOS
            home.resolve("Android/Sdk"), // Linux
            home.resolve("AppData/Local/Android/Sdk"), // Windows
        )
        // On Windows the .exe suffix is needed both for probing files and for the bare fallback
        // name.
        val adbName = if (System.getProperty("os.name").startsWith("Windows")) "adb.exe" else "adb"
        val resolved =
            candidateRoots
                .map { it.resolve("platform-tools").resolve(adbName) }
                .firstOrNull { Files.isExecutable(it) }
        // If no candidate is executable, the bare name is returned so the command is run by name
        // alone.
        return resolved?.toString() ?: adbName
    }

    private suspend fun listAndroidDevices(): List<TestDevice> {
        // findAdbPath touches the file system, so it runs on the IO dispatcher and can be
        // interrupted on cancellation.
        val adb = runInterruptible(Dispatchers.IO) { findAdbPath() }
        // A failed, non-ok or timed-out command gives empty text and so an empty list.
        val output = runCommand(listOf(adb, "devices", "-l")).orEmpty()
        return output.lineSequence().mapNotNull(::parseDeviceLine).toList()
    }

    private suspend fun listIosDevices(): List<TestDevice> {
        // `xcrun` is only available on macOS; skip the process spawn elsewhere.
        if (!System.getProperty("os.name").startsWith("Mac")) return emptyList()
        // The "booted" filter and -j ask simctl for JSON; if the command fails, no iOS devices are
        // reported.
        val output =
            runCommand(listOf("/usr/bin/xcrun", "simctl", "list", "devices", "booted", "-j"))
                ?: return emptyList()
        // Malformed or unexpected JSON is swallowed and yields an empty list.
        return runCatching {
                buildList {
                    // "devices" maps each runtime key to an array of simulators; the key itself is
                    // ignored.
                    Json.mapper
                        .readTree(output)
                        .path("devices")
                        .properties()
                        .forEach { (_, devices) ->
                            devices.forEach { device ->
                                val udid = device.path("udid").asString().takeIf { it.isNotBlank() }
                                // Entries without a non-blank udid, or whose state is not
                                // "Booted", are skipped.
                                if (udid != null && device.path("state").asString() == "Booted") {
                                    // A missing name falls back to the udid.
                                    add(TestDevice(udid, device.path("name").asString(udid), "iOS"))
                                }
                            }
                        }
                }
            }
            .getOrDefault(emptyList())
    }

    /** Runs [command] via the shared process runner, returning its output or null on failure. */
    private suspend fun runCommand(command: List<String>): String? =
        try {
            // Each command gets a three-second limit; a result that is not ok becomes null, the
            // same as a thrown ProcessException.
            DefaultConfigHolder.getDefaultConfig().run(ProcessSpec(command), 3.seconds)
                .takeIf { it.ok }
                ?.output
        } catch (e: ProcessException) {
            null
        }

    private fun parseDeviceLine(line: String): TestDevice? {
        // For example, "emulator-5554   device product:sdk model:Pixel_7" splits into serial
        // "emulator-5554" and state "device".
        val parts = line.trim().split(Regex("\\s+"))
        // Only the "device" state passes, so header, blank, "offline" and "unauthorized" lines are
        // dropped.
        if (parts.getOrNull(1) != "device") return null
        val serial = parts.first()
        // Underscores become spaces, so model:Pixel_7 gives "Pixel 7"; with no model token, the
        // serial is used as the name.
        val model = parts.firstOrNull { it.startsWith("model:") }?.substringAfter(':')?.replace('_', ' ')
        return TestDevice(serial, model ?: serial, "Android")
    }
}
