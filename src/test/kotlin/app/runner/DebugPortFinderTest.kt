/*
 * Checks DebugPortFinder.findPortInArgs on the argument lists of several processes, with a map
 * lookup standing in for file reads. In each process the first --remote-debugging-port flag wins.
 * Port 0 sends it to DevToolsActivePort under --user-data-dir, and an unparsable, out-of-range or
 * unresolved value moves on to the next process; null if none gives a port.
 */
package app.runner

import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

class DebugPortFinderTest {
    /**
     * The good file has a leading blank and a trailing newline, and it still yields 9333.
     */
    private val files = mapOf(Path.of("/p/bad", "DevToolsActivePort") to "junk", Path.of("/p/good", "DevToolsActivePort") to " 9333\n")

    private fun find(vararg argv: List<String>) = DebugPortFinder.findPortInArgs(argv.toList()) { files[it] }

    @Test
    fun `a flag port wins, port 0 reads the data dir's file, and bad values move on to the next process`() {
        assertEquals(9222, find(listOf("node"), listOf("chrome", "--remote-debugging-port=9222", "--remote-debugging-port=1")))
        assertEquals(9333, find(listOf("--remote-debugging-port=0", "--user-data-dir=/p/good")))
        // x does not parse, port 0 has no data dir, and 70000 is above the port range, so only the
        // fourth process gives a port.
        assertEquals(
            9444,
            find(
                listOf("--remote-debugging-port=x", "--user-data-dir=/p/good"),
                listOf("--remote-debugging-port=0"),
                listOf("--remote-debugging-port=70000", "--user-data-dir=/p/bad"),
                listOf("--remote-debugging-port=9444"),
            ),
        )
        assertNull(find(listOf("--remote-debugging-port=0", "--user-data-dir=/p/none")))
    }
}
