package com.altatix.findbugs.step

/**
 * Tracks the status of a flow's steps ([FlowSteps]) by matching console log lines of the form
 * `CliConsoleListener.onCommandStart/onCommandFinished`. At most one top-level step is RUNNING
 * at a time; it is flipped to a terminal status once its status line arrives.
 *
 * Nested commands are counted by depth, so only the outermost start/finish pair opens and closes
 * a step. A finish line without a status marks the status as expected on the following line.
 * A failure moves the cursor to the COMPLETE part.
 */
class StepProgress(private val steps: FlowSteps) {
    /**
     * statuses shares positions with this list: nextIndex returns flat indices in start, main,
     * complete order, and those index both.
     */
    private val lines: List<Int> = steps.lines
    private val statuses = MutableList(lines.size) { StepStatus.PENDING }

    /**
     * Which part of the flat step list (start + main + complete) the next started command is
     * matched against. A failed step moves it to COMPLETE.
     */
    private enum class Part { START, MAIN, COMPLETE }

    private var part = Part.START
    private var startCursor = 0
    private var mainCursor = 0
    private var completeCursor = 0

    private var depth = 0 // Level of nested commands
    private var currentIndex: Int? = null // step shown "RUNNING" (null = nothing to flip)

    // True when a finish line carried no status, so the status is expected on a following line.
    private var awaitingStatus = false

    /** The ordered checklist steps, reflecting the latest flips. */
    fun buildSteps(): List<FlowStep> {
        return lines.mapIndexed { i, line -> FlowStep(line, statuses[i]) }
    }

    /** Feed one log line. Returns true if any step status changed. */
    fun consumeLine(line: String): Boolean {
        val m = LOG_LINE_PATTERN.find(line)
        if (m == null) {
            if (!awaitingStatus) return false
            // Outside a log line only a bare status name, or one ending the line after a space, is
            // accepted; other lines leave the wait pending.
            val status = TERMINAL_STATUSES.firstOrNull { line == it.name || line.endsWith(" ${it.name}") } ?: return false
            awaitingStatus = false
            return finishCurrent(status)
        }

        // A new log line while a status was still expected: close that step as COMPLETED
        // before this line opens or closes anything.
        val closedPending = awaitingStatus && finishCurrent(StepStatus.COMPLETED)
        awaitingStatus = false

        val verb = m.groupValues[1]
        val text = m.groupValues[2]

        if (verb != "onCommandStart") {
            // A finish line either ends with its status or leaves it to a following line.
            val status = TERMINAL_STATUSES.firstOrNull { text.endsWith(" ${it.name}") }
            if (status == null) {
                awaitingStatus = true // status on the next line
                return closedPending
            }
            return finishCurrent(status) || closedPending
        }
        // Strip the `RUNNING` status some start lines carry before matching a step's description.
        return startNextStep(text.removeSuffix(" RUNNING")) || closedPending
    }

    /** Open the next step (or discard it) and mark it RUNNING. */
    private fun startNextStep(text: String): Boolean {
        // The depth rises for every start, nested or not, so that finish lines balance it; only a
        // start at depth zero uses a cursor.
        val nested = depth++ > 0
        if (nested) return false
        val next = when (part) {
            Part.START -> {
                // These starts give null. The depth still opens, but with no current step their
                // finish flips nothing and no start cursor is used.
                if (text == "Define variables") {
                    null
                } else if (text == "Apply configuration") {
                    part = Part.MAIN // boundary marker, the main steps start here
                    null
                } else {
                    nextIndex(Part.START)
                }
            }
            Part.MAIN -> {
                if (mainCursor < steps.main.size) {
                    nextIndex(Part.MAIN)
                } else {
                    // Past the main steps: continue with the complete steps.
                    val i = nextIndex(Part.COMPLETE)
                    part = Part.COMPLETE
                    i
                }
            }
            Part.COMPLETE -> nextIndex(Part.COMPLETE)
        }
        currentIndex = next
        next?.let {
            statuses[it] = StepStatus.RUNNING
            return true
        }
        return false
    }

    /** Close the open nested body, or set [status] on the open step. */
    private fun finishCurrent(status: StepStatus): Boolean {
        // A finish with no open command is ignored, which keeps the depth from going negative.
        if (depth == 0) return false
        depth--
        if (depth > 0) return false // a nested body's completion, the step is still open
        val idx = currentIndex
        currentIndex = null
        // This is set before the null check, so a top-level failure of a discarded command also
        // moves on to the complete steps.
        if (status == StepStatus.FAILED) {
            part = Part.COMPLETE // after a failure only complete steps remain
        }
        idx ?: return false
        statuses[idx] = status
        return true
    }

    private fun nextIndex(p: Part): Int? {
        return when (p) {
            Part.START -> {
                // The cursor advances even past the end, so once a part is exhausted it keeps
                // returning null.
                val i = startCursor++
                if (i < steps.start.size) i else null
            }
            Part.MAIN -> {
                val i = mainCursor++
                if (i < steps.main.size) steps.start.size + i else null
            }
            Part.COMPLETE -> {
                val i = completeCursor++
                if (i < steps.complete.size) {
                    // With 2 start, 3 main and 1 complete steps, complete i = 0 maps to flat index
                    // 5.
                    steps.start.size + steps.main.size + i
                } else {
                    null
                }
            }
        }
    }

    companion object {
        /**
         * A console line: `HH:MM:SS.mmm [level] ...CliConsoleListener.onCommandStart: <text>`
         * or the same with `onCommandFinished`. Group 1 is the verb, group 2 the text.
         */
        private val LOG_LINE_PATTERN =
            Regex("""^\d{2}:\d{2}:\d{2}\.\d{3} \[\s*\w+] \S*CliConsoleListener\.(onCommandStart|onCommandFinished): (.*)$""")

        /** The statuses a finish line can end with. */
        private val TERMINAL_STATUSES = listOf(
            StepStatus.COMPLETED,
            StepStatus.FAILED,
            StepStatus.WARNED,
            StepStatus.SKIPPED,
        )
    }
}
