@file:JvmName("ScopeLauncher")

package app.runner

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Launches [block] in [scope] while swallowing ordinary failures, but rethrowing
 * [CancellationException] so structured cancellation still propagates.
 */
fun launchBlock(scope: CoroutineScope, block: suspend CoroutineScope.() -> Unit): Job =
    scope.launch {
        try {
            block()
        } catch (e: CancellationException) {
            // Rethrown so the scope's cancellation still stops this coroutine. Only Exception is
            // swallowed, so Errors still propagate.
            throw e
        } catch (_: Exception) {
            // ordinary failures are swallowed
        }
    }
