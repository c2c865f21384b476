package com.altatix.findbugs.hunt

import com.altatix.findbugs.check.CheckState

/**
 * Lightweight summary of a hunt: its timestamps, the ask it started with,
 * per-state line counts, the number of runs and how it ended.
 */
data class HuntSummary(
    val id: String,
    val startedAt: Long,
    val lastAt: Long,
    val ask: String? = null,
    val states: Map<CheckState, Int> = emptyMap(),
    val runs: Int = 0,
    val end: String? = null,
    val left: Int = 0,
) {
    companion object {
        fun summarize(hunt: Hunt): HuntSummary {
            // Prefer the explicit start entry; otherwise fall back to the first recorded entry.
            val startedAt = hunt.started?.at ?: hunt.entries.firstOrNull()?.at ?: 0L
            // With no entries lastAt is 0L, even when hunt.started supplies a start time.
            val lastAt = hunt.entries.lastOrNull()?.at ?: 0L
            val ask = hunt.started?.ask
            // States that have no lines are absent from the map rather than mapped to 0.
            val states = hunt.lines.groupingBy { it.state }.eachCount()
            // Only Ran entries count as runs.
            val runs = hunt.entries.count { it is HuntEntry.Ran }
            return HuntSummary(
                hunt.id,
                startedAt,
                lastAt,
                ask,
                states,
                runs,
                hunt.end?.how,
                hunt.left,
            )
        }
    }
}
