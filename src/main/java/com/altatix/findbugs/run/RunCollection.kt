/*
 * Connects the event stream of one SpecRun to a RunEventCollector, so that each event updates the
 * caller's Ref holders and failure list and is written to the sink. The caller owns these holders
 * and reads the status, output, block reason and failures once runIn has returned.
 */
package com.altatix.findbugs.run

import com.altatix.automator.spec.SpecRun
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope

/**
 * Collects events from one run and forwards them to the sink until the run ends.
 */
internal class RunCollection(
    private val checks: PlaywrightChecks,
    private val run: SpecRun,
    private val currentTest: Ref.ObjectRef<String>,
    private val sink: suspend (String) -> Unit,
    private val navigated: Ref.BooleanRef,
    private val anyNavigated: Ref.BooleanRef,
    private val failures: MutableList<String>,
    private val output: Ref.ObjectRef<String?>,
    private val checkStatus: Ref.ObjectRef<CheckStatus>,
    private val blockReason: Ref.ObjectRef<String?>,
) {
    suspend fun runIn(scope: CoroutineScope) {
        // This suspends until the event flow completes. The scope argument is not used here.
        checks.events(run).collect(
            RunEventCollector(
                currentTest = currentTest,
                sink = sink,
                navigated = navigated,
                anyNavigated = anyNavigated,
                failures = failures,
                output = output,
                checkStatus = checkStatus,
                blockReason = blockReason,
            ),
        )
    }
}
