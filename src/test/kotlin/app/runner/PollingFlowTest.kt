/*
 * Checks PollingFlow.pollDistinct under runTest's virtual clock. There is one wait per call to the
 * source, and a result is emitted only when its bytes differ from the last one emitted. Five nulls
 * in a row end the flow, and a non-null result resets that count.
 */
package app.runner

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.test.runTest

class PollingFlowTest {
    @Test
    fun `each change is emitted once, a result resets the failures, and five nulls in a row end the flow`() = runTest {
        val a = byteArrayOf(1)
        val results = ArrayDeque(
            listOf(a, a.copyOf(), null, null, null, null, a.copyOf(), null, null, null, null, byteArrayOf(2))
                + List(5) { null } + listOf(byteArrayOf(3)),
        )
        var waits = 0
        // Trace: a is emitted, its equal copy is not, four nulls, another copy resets the count,
        // four more nulls, [2] is emitted, and five nulls end the flow. That makes 17 calls, 17
        // one-second waits, and [3] is never taken.
        val emitted = PollingFlow.pollDistinct({ waits++; 1.seconds }) { results.removeFirst() }.toList()
        assertEquals(listOf(1, 2), emitted.map { it.single().toInt() })
        assertEquals(1, results.size)
        assertEquals(17, waits)
        assertEquals(17_000, testScheduler.currentTime)
    }
}
