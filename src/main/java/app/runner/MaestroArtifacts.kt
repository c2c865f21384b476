package app.runner

import com.altatix.findbugs.target.TestDevice
import com.altatix.mobilepilot.MaestroFlow
import com.altatix.mobilepilot.MaestroRun
import java.nio.file.Path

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
     * Starts [flow] of the project at [path] as the run [activationId], on [device] when one is
     * given, else in the browser.
     */
    suspend fun run(path: Path, flow: MaestroFlow, activationId: String, device: TestDevice? = null): MaestroRun =
        TODO("issue 8: maestro")
}
