/*
 * Feeds SpecEvents into a RunEventCollector and reads back the refs it writes: the check status,
 * the reason and the failure lines.
 */
package com.altatix.findbugs.run

import com.altatix.automator.spec.SpecEvent
import com.altatix.automator.spec.SpecStatus
import kotlin.jvm.internal.Ref
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlinx.coroutines.runBlocking

class RunEventCollectorTest {
    private class Run {
        val failures = ArrayList<String>()
        /**
         * Status starts as BLOCKED, so a PASSED or FAILED result proves that the Ended event wrote
         * it.
         */
        val status = Ref.ObjectRef<CheckStatus>().apply { element = CheckStatus.BLOCKED }
        val reason = Ref.ObjectRef<String?>()
        /**
         * The first ref holds the spec file name, which failure lines use when no test began. The
         * other refs and the callback are not read here.
         */
        private val collector = RunEventCollector(
            Ref.ObjectRef<String>().apply { element = "login.pw.ts" }, {}, Ref.BooleanRef(), Ref.BooleanRef(),
            failures, Ref.ObjectRef(), status, reason,
        )

        /**
         * emit suspends, so each event is sent in order inside runBlocking. Returning the Run lets
         * a test read its refs in one expression.
         */
        fun feed(vararg events: SpecEvent) = apply { runBlocking { events.forEach { collector.emit(it) } } }
    }

    @Test
    fun `a run's end maps every status, blocks skipped or interrupted runs and never leaves a failure unexplained`() {
        val expected = mapOf(
            SpecStatus.PASSED to CheckStatus.PASSED,
            SpecStatus.FAILED to CheckStatus.FAILED,
            SpecStatus.TIMED_OUT to CheckStatus.FAILED,
            SpecStatus.SKIPPED to CheckStatus.BLOCKED,
            SpecStatus.INTERRUPTED to CheckStatus.BLOCKED,
        )
        // TIMED_OUT counts as a failure. SKIPPED and INTERRUPTED block the check, because nothing
        // was checked.
        expected.forEach { (spec, check) -> assertEquals(check, Run().feed(SpecEvent.Ended(spec, null)).status.element, "$spec") }
        assertNull(Run().feed(SpecEvent.Ended(SpecStatus.PASSED, null)).reason.element)
        assertEquals("The test was interrupted: nothing was checked.", Run().feed(SpecEvent.Ended(SpecStatus.INTERRUPTED, null)).reason.element)
        // A failing end with no Failed event still adds one line, named by the spec file, so a
        // failure never lacks text.
        assertEquals(
            listOf("login.pw.ts: the run failed; the console has what the runner printed."),
            Run().feed(SpecEvent.Ended(SpecStatus.TIMED_OUT, null)).failures,
        )
        val failed = Run().feed(SpecEvent.Began("greets"), SpecEvent.Failed("Expected Hello", 4, null), SpecEvent.Ended(SpecStatus.FAILED, null))
        assertEquals(listOf("greets: Expected Hello (line 4)"), failed.failures)
        val couldNot = Run().feed(SpecEvent.CouldNotRun("Install the browsers first.", null))
        assertEquals(CheckStatus.BLOCKED to "Install the browsers first.", couldNot.status.element to couldNot.reason.element)
    }
}
