package app.runner

import com.altatix.client.request.RunConfigurationRequest
import com.altatix.client.request.RunLaunch
import com.altatix.findbugs.target.TestDevice
import com.altatix.mobilepilot.MaestroFlow
import com.altatix.mobilepilot.MaestroRun
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

/**
 * Starts Maestro on a flow as a run of [houston], with its report and logs in the run's folder
 * under [runsDir].
 */
class MaestroArtifacts(
    private val runsDir: Path,
    private val houston: RunClient,
    private val tool: MaestroTool,
) {
    /**
     * Starts [flow] of the project at [path] as the run [runId], on [device] when one is
     * given, else in the browser. A draft is saved as `flow.yaml` in the run's folder. Throws
     * [InstallFailure] when Maestro is not installed.
     */
    suspend fun run(path: Path, flow: MaestroFlow, runId: String, device: TestDevice? = null): MaestroRun {
        val runDir = runsDir.resolve(runId)
        val flowFile = runInterruptible(Dispatchers.IO) {
            if (!Files.isExecutable(tool.maestroBin)) {
                throw InstallFailure(424, "Maestro is not installed, so flows cannot run. Install it with `find-bugs setup install maestro`, then run the flow again.")
            }
            Files.createDirectories(runDir)
            when (flow) {
                is MaestroFlow.File -> path.resolve(flow.path).toAbsolutePath()
                is MaestroFlow.Draft -> runDir.resolve("flow.yaml").also { Files.writeString(it, flow.source) }
            }
        }
        val report = runDir.resolve("report.xml")
        // Maestro writes maestro.log straight into `logs` when its debug output is flattened.
        val args = listOfNotNull(device?.let { "--device" }, device?.id) + listOf(
            "test", "--format", "junit", "--output", report.toString(),
            "--debug-output", runDir.resolve("logs").toString(), "--flatten-debug-output", flowFile.toString(),
        )
        val request = RunConfigurationRequest(
            name = "Maestro · ${flowFile.fileName}",
            launch = RunLaunch(mode = "process", executable = tool.maestroBin.toString(), args = args),
        )
        return MaestroRun(houston.createRun(path, "find-bugs:maestro:$runId", request), report)
    }
}
