package app.runner

import com.altatix.mobilepilot.MaestroRun

/**
 * Task to get the pid of [run], fetching the run again when it has none.
 */
internal class AwaitPidTask internal constructor(
    private val run: MaestroRun,
    private val runner: MaestroRunner
) {
    internal suspend fun awaitPid(): Long? {
        // Houston is queried only when the stored pid is null, and its pid may be null too.
        return run.run.pid ?: runner.houston.getRunStatus(run.run.id).pid
    }
}
