package app.runner

import kotlin.text.MatchResult
import kotlin.text.Regex

/**
 * Maps a recognisable Maestro failure to a short, actionable sentence. It
 * returns a message ONLY for patterns it recognises, and `null` otherwise, so
 * the caller can show Maestro's own text untouched.
 *
 * First match in table order wins, so more specific patterns sit before the
 * more general one.
 */
object ErrorTranslator {

    /** Ordered rules: (pattern to find, sentence builder). First match wins. */
    private val rules: List<Pair<Regex, (MatchResult) -> String>> = listOf(
        Regex("""Package (\S+) is not installed""") to { m ->
            "`${m.groupValues[1]}` is not installed on the device. Build and install it there, then run again."
        },
        // connection refused: the contextual 'Unable to open' form first, then the
        // generic 'net::ERR_CONNECTION_REFUSED' form.
        Regex("""Unable to open (\S+?): .*net::ERR_(?:CONNECTION_REFUSED|ADDRESS_UNREACHABLE)""") to { m ->
            "Nothing answered at ${m.groupValues[1]}: the app was not running there when the test opened it. Start it, then run again."
        },
        Regex("""net::ERR_(?:CONNECTION_REFUSED|ADDRESS_UNREACHABLE)(?:\s+at\s+(\S+))?""") to { m ->
            val target = m.groupValues[1].ifEmpty { null }
            "Nothing answered${target?.let { " at $it" } ?: ""}: the app was not running there when the test opened it. Start it, then run again."
        },
        // timeouts: the driver did not respond in time
        Regex("""Maestro driver timed out during (\S+) call""") to { m ->
            "The device's test driver stopped answering (during `${m.groupValues[1]}`). Run again; if it keeps happening, restart the simulator or emulator."
        },
        Regex("""Device (?:\S+ is unreachable|became unreachable) during""") to {
            "The device stopped answering during the run. Check that it is still connected and booted, then run again."
        },
        Regex("""Maestro Android driver did not start up in time""") to {
            "Maestro's driver did not start on the emulator in time. Run again; if it keeps happening, restart the emulator."
        },
    )

    /** Returns a short sentence for a recognised failure, or `null` to show Maestro's text as-is. */
    fun explain(text: String): String? {
        for ((regex, build) in rules) {
            // find, not a full match, so the pattern may sit anywhere inside Maestro's longer
            // output.
            val match = regex.find(text)
            if (match != null) {
                return build(match)
            }
        }
        // No rule matched, so the caller shows the raw text.
        return null
    }

    /**
     * Translates every message or returns null: if any message is not
     * recognised, nothing is translated. Duplicate sentences are joined once.
     */
    fun explainAll(messages: List<String>): String? {
        // An empty list yields null, not an empty string, so the caller keeps Maestro's text.
        if (messages.isEmpty()) return null
        // The return inside map leaves explainAll itself, so one unrecognised message makes the
        // whole list yield null. distinct keeps first-seen order: [a, b, a] gives a then b.
        val translated = messages.map { explain(it) ?: return null }.distinct()
        // Sentences are separated by a single space.
        return translated.joinToString(" ")
    }
}
