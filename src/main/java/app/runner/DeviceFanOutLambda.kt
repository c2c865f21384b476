package app.runner

import com.altatix.findbugs.target.TestDevice
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

/**
 * Checks every device for [appId] concurrently, one [async] per device, and
 * returns each device paired with its result in the order of [devices].
 */
class DeviceFanOutLambda(private val devices: List<TestDevice>, private val runner: MaestroRunner, private val appId: String) {
  suspend fun runSuspend(scope: CoroutineScope): List<Pair<TestDevice, Boolean?>> {
    // Every check is started before any is awaited so the checks overlap. An empty device list
    // gives an empty result.
    val started = devices.map { device: TestDevice ->
      device to scope.async { runner.deviceChecker.hasApp(device, appId) }
    }
    return started.map { (device, deferred) -> device to deferred.await() }
  }
}
