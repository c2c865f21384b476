/*
 * Feeds Maestro CLI log lines one at a time to a StepProgress built from FlowSteps and reads the
 * statuses it builds, in the order start hooks, main steps, complete hooks. consumeLine answers
 * whether the line changed a step, so the tests pin down which commands take a step and which are
 * passed over.
 */
package com.altatix.findbugs.step

import com.altatix.findbugs.step.StepStatus.COMPLETED
import com.altatix.findbugs.step.StepStatus.FAILED
import com.altatix.findbugs.step.StepStatus.PENDING
import com.altatix.findbugs.step.StepStatus.RUNNING
import com.altatix.findbugs.step.StepStatus.SKIPPED
import com.altatix.findbugs.step.StepStatus.WARNED
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class StepProgressTest {
    /**
     * Start lines carry "[ INFO]" and finish lines "[INFO]", so both spacings of the level are
     * read.
     */
    private fun start(text: String) = "10:00:00.000 [ INFO] maestro.cli.runner.CliConsoleListener.onCommandStart: $text"
    private fun finish(text: String) = "10:00:00.001 [INFO] maestro.cli.runner.CliConsoleListener.onCommandFinished: $text"
    private fun StepProgress.statuses() = buildSteps().map { it.status }

    @Test
    fun `hooks then main steps flip in order, nested commands keep their step open, a late status is read`() {
        val progress = StepProgress(FlowSteps(start = listOf(2), main = listOf(5, 6, 7), complete = listOf(9)))
        assertFalse(progress.consumeLine(start("Define variables")))
        assertFalse(progress.consumeLine(finish("Define variables COMPLETED")))
        assertTrue(progress.consumeLine(start("Run hook.js RUNNING")))
        assertTrue(progress.consumeLine(finish("Run hook.js COMPLETED")))
        assertFalse(progress.consumeLine(start("Apply configuration RUNNING")))
        assertFalse(progress.consumeLine(finish("Apply configuration COMPLETED")))
        assertTrue(progress.consumeLine(start("Tap on A")))
        // A nested command, even a failing one, neither takes a step nor closes this one.
        assertFalse(progress.consumeLine(start("Run flow inner.yaml")))
        assertFalse(progress.consumeLine(finish("Run flow inner.yaml FAILED")))
        assertEquals(listOf(COMPLETED, RUNNING, PENDING, PENDING, PENDING), progress.statuses())
        assertTrue(progress.consumeLine(finish("Tap on A COMPLETED")))
        progress.consumeLine(start("Input text"))
        // A finish without a status keeps the step waiting. Unrelated output is ignored, and a
        // bare WARNED line then settles the step.
        assertFalse(progress.consumeLine(finish("Input text")))
        assertFalse(progress.consumeLine("some other output"))
        assertTrue(progress.consumeLine("WARNED"))
        progress.consumeLine(start("Assert visible"))
        progress.consumeLine(finish("Assert visible"))
        // The next log line closes the step still waiting for a status; past the main steps the
        // complete hooks follow.
        assertTrue(progress.consumeLine(start("Run cleanup.yaml")))
        // Hook COMPLETED, Tap on A COMPLETED, Input text WARNED, Assert visible COMPLETED, cleanup
        // hook RUNNING. The lines stay those given by FlowSteps.
        assertEquals(listOf(COMPLETED, COMPLETED, WARNED, COMPLETED, RUNNING), progress.statuses())
        assertEquals(listOf(2, 5, 6, 7, 9), progress.buildSteps().map { it.line })
    }

    @Test
    fun `a failed step skips the other main steps to the complete hooks, and a finish with nothing open is ignored`() {
        val progress = StepProgress(FlowSteps(main = listOf(1, 2, 3), complete = listOf(5)))
        assertFalse(progress.consumeLine(finish("Tap on A COMPLETED")))
        progress.consumeLine(start("Apply configuration"))
        progress.consumeLine(finish("Apply configuration COMPLETED"))
        progress.consumeLine(start("Tap on A"))
        assertTrue(progress.consumeLine(finish("Tap on A FAILED")))
        assertTrue(progress.consumeLine(start("Run cleanup.yaml")))
        assertTrue(progress.consumeLine(finish("Run cleanup.yaml SKIPPED")))
        // Once every step is used, further commands return false.
        assertFalse(progress.consumeLine(start("Tap on B")))
        // The passed-over main steps stay PENDING. Only the hook's own finish line set SKIPPED.
        assertEquals(listOf(FAILED, PENDING, PENDING, SKIPPED), progress.statuses())
    }
}
