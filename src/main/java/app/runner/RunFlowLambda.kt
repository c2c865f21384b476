package app.runner

import com.altatix.mobilepilot.MaestroFlow
import com.altatix.mobilepilot.MaestroRun
import java.nio.file.Path
import kotlinx.coroutines.CoroutineScope

/**
 * Runs [flow] through the runner's artifact handler for [path] under [runName]
 * and returns the resulting [MaestroRun].
 */
class RunFlowLambda(private val runner: MaestroRunner, private val path: Path, private val flow: MaestroFlow, private val runName: String) {
  /**
   * runName is passed as the activationId. This call suspends until the artifact handler returns
   * the run.
   */
  suspend fun runSuspend(scope: CoroutineScope): MaestroRun = runner.artifacts.run(path = path, flow = flow, activationId = runName)
}
