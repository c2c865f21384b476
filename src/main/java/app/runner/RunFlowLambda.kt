package app.runner

import com.altatix.findbugs.target.TestDevice
import com.altatix.mobilepilot.MaestroFlow
import com.altatix.mobilepilot.MaestroRun
import java.nio.file.Path
import kotlinx.coroutines.CoroutineScope

/**
 * Runs [flow] through the runner's artifact handler for [path] under [runId], on [device]
 * when one is given, and returns the resulting [MaestroRun].
 */
class RunFlowLambda(private val runner: MaestroRunner, private val path: Path, private val flow: MaestroFlow, private val runId: String, private val device: TestDevice? = null) {
  /**
   * This call suspends until the artifact handler returns the run.
   */
  suspend fun runSuspend(scope: CoroutineScope): MaestroRun = runner.artifacts.run(path = path, flow = flow, runId = runId, device = device)
}
