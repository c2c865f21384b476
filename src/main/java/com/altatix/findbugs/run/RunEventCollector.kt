/*
 * Turns each SpecEvent into an indented console line for the sink and records results in Ref
 * holders owned by the caller: the current test title, two navigation flags, the failure list,
 * output, final status and block reason. Ended maps the runner's status onto a CheckStatus.
 * CouldNotRun only fills in output and block reason. A failure entry is tagged with the title set
 * by the latest Began, so that event must come first for the entry to name a test.
 */
package com.altatix.findbugs.run

import com.altatix.automator.spec.SpecEvent
import com.altatix.automator.spec.SpecStatus
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector

/**
 * Watches a run and turns what it reports into messages for the sink, and it keeps the failures,
 * output, status and block reason of the run.
 */
internal class RunEventCollector(
    private val currentTest: Ref.ObjectRef<String>,
    private val sink: suspend (String) -> Unit,
    private val navigated: Ref.BooleanRef,
    private val anyNavigated: Ref.BooleanRef,
    private val failures: MutableList<String>,
    private val output: Ref.ObjectRef<String?>,
    private val checkStatus: Ref.ObjectRef<CheckStatus>,
    private val blockReason: Ref.ObjectRef<String?>,
) : FlowCollector<SpecEvent> {

    override suspend fun emit(value: SpecEvent) {
        handleEvent(value)
    }

    internal suspend fun handleEvent(event: SpecEvent) {
        when (event) {
            // The stream opens by saying what is about to run.
            is SpecEvent.Began -> {
                currentTest.element = event.title
                sink("Test: ${event.title}")
            }

            is SpecEvent.StepBegan ->
                sink("  Step: ${event.title}")

            is SpecEvent.StepEnded ->
                if (event.error != null) {
                    sink("  Step failed: ${event.title}")
                }

            is SpecEvent.ActionBegan -> Unit

            is SpecEvent.ActionEnded -> {
                // Remembers whether the last successful action was a navigation.
                if (event.error == null) {
                    // Each successful action overwrites this flag, and a failed action leaves it
                    // as the last success set it. For example, a successful "Navigate to home"
                    // followed by a failing "Click" keeps it true.
                    navigated.element = event.title.startsWith("Navigate")
                }
                sink(
                    if (event.error == null) {
                        "    ok      ${event.title} (${event.durationMs} ms)"
                    } else {
                        "    FAILED  ${event.title} (${event.durationMs} ms)"
                    },
                )
            }

            is SpecEvent.Failed -> {
                // This is a sticky OR: once any failure follows a navigation, anyNavigated stays
                // true for the rest of the run.
                anyNavigated.element = anyNavigated.element || navigated.element
                val location = event.line?.let { " (line $it)" } ?: ""
                failures += currentTest.element + ": ${event.message}$location"
                sink(event.message)
                event.snippet?.let { sink(it) }
            }

            is SpecEvent.TestEnded ->
                sink("  ${event.status.name.lowercase().replace('_', ' ')} in ${event.durationMs} ms")

            is SpecEvent.Ended -> {
                output.element = event.output
                checkStatus.element =
                    when (event.status) {
                        SpecStatus.PASSED -> CheckStatus.PASSED
                        // TIMED_OUT counts as a failure, while SKIPPED and INTERRUPTED become
                        // BLOCKED.
                        SpecStatus.FAILED,
                        SpecStatus.TIMED_OUT,
                            -> CheckStatus.FAILED
                        SpecStatus.SKIPPED,
                        SpecStatus.INTERRUPTED,
                            -> CheckStatus.BLOCKED
                    }
                if (checkStatus.element == CheckStatus.BLOCKED) {
                    // For INTERRUPTED this reads "The test was interrupted: nothing was checked."
                    blockReason.element =
                        "The test was ${event.status.name.lowercase()}: nothing was checked."
                }
                // A failed run with no recorded failure still gets one entry pointing at the console.
                if (checkStatus.element == CheckStatus.FAILED && failures.isEmpty()) {
                    failures += "${currentTest.element}: the run failed; the console has what the runner printed."
                }
            }

            is SpecEvent.CouldNotRun -> {
                output.element = event.output
                // checkStatus is left untouched here, so it keeps whatever value the caller gave
                // it.
                blockReason.element = event.reason
            }
        }
    }
}
