/*
 * Collects check events for a run. The first event with a run id, while activeRun is still null,
 * registers the current job and deferred with the coordinator and, unless that event is already a
 * result, records the run's start. Result events are enriched with evidence by the coordinator.
 * Every event then goes to the coordinator's event flow and to the local channel, and a result
 * completes the deferred for anyone awaiting the run.
 */
package app.runner

import com.altatix.findbugs.CheckEvent
import com.altatix.findbugs.engine.TestRef
import com.altatix.findbugs.run.RunStart
import java.nio.file.Path
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.job
import kotlin.jvm.internal.Ref

class EventHandler(
    private val activeRun: Ref.ObjectRef<String?>,
    private val checkCoordinator: CheckCoordinator,
    private val scope: CoroutineScope,
    private val deferred: CompletableDeferred<CheckEvent>,
    private val path: Path,
    private val testRef: TestRef,
    private val checks: List<String>,
    private val by: String,
    private val huntId: String?,
    private val channel: Channel<CheckEvent>,
) : FlowCollector<CheckEvent> {
  override suspend fun emit(value: CheckEvent) {
    handleEvent(value)
  }

  suspend fun handleEvent(checkEvent: CheckEvent) {
    val runId: String? = checkEvent.run
    // The first event carrying a run id registers the run and records its start.
    if (activeRun.element == null && runId != null) {
      activeRun.element = runId
      checkCoordinator.jobsById[runId] =
          CheckCoordinator.PendingRun(scope.coroutineContext.job, deferred)
      if (checkEvent.type != "result") {
        checkCoordinator.runStore.writeStarted(
            RunStart(
                id = runId,
                root = checkCoordinator.pathKeyOnIo(path),
                flow = testRef.label,
                engine = checkCoordinator.engineFor(testRef),
                startedAt = System.currentTimeMillis(),
                checks = checks,
                by = by,
                hunt = huntId,
            ))
      }
    }
    val event: CheckEvent =
        if (checkEvent.type != "result") {
          checkEvent
        } else
            checkCoordinator.withEvidence(
                path,
                checkEvent,
                checks,
                by,
                huntId,
                testRef,
            )
    checkCoordinator.events.emit(event)
    // trySend never suspends, so if the channel is full or closed the event is not delivered
    // there. The emit above, by contrast, may suspend.
    channel.trySend(event)
    if (event.type == "result") {
      deferred.complete(event)
    }
  }
}
