/*
 * Checks ErrorTranslator.explainAll: null for no messages or when any message has no translation;
 * otherwise the translated sentences joined by spaces, each distinct sentence once, in first-seen
 * order.
 */
package app.runner

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

class ErrorTranslatorTest {
    @Test
    fun `explainAll translates every message or none, each sentence once`() {
        assertNull(ErrorTranslator.explainAll(emptyList()))
        val refused = "Unable to open http://localhost:3000: page.goto: net::ERR_CONNECTION_REFUSED"
        // Element not found has no translation, so the result is null even though the first
        // message would translate.
        assertNull(ErrorTranslator.explainAll(listOf(refused, "Element not found: Sign in")))
        assertEquals(
            "Nothing answered at http://localhost:3000: the app was not running there when the test opened it. Start it, then run again. " +
                "The device's test driver stopped answering (during `tap`). Run again; if it keeps happening, restart the simulator or emulator.",
            ErrorTranslator.explainAll(listOf(refused, "Maestro driver timed out during tap call", refused)),
        )
        // With no URL in the message, the sentence leaves out the "at" part.
        assertEquals(
            "Nothing answered: the app was not running there when the test opened it. Start it, then run again.",
            ErrorTranslator.explainAll(listOf("net::ERR_ADDRESS_UNREACHABLE")),
        )
    }
}
