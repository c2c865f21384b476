/*
 * Feeds ChangedFileFilter a listing that the test changes between passes. A path comes out once,
 * at the first pass where its size is positive and equal to its size at the pass before; empty and
 * missing files never come out.
 */
package app.runner

import java.nio.file.Path
import kotlin.io.path.createFile
import kotlin.io.path.writeBytes
import kotlin.test.Test
import kotlin.test.assertEquals
import org.junit.jupiter.api.io.TempDir

class ChangedFileFilterTest {
    @TempDir
    lateinit var dir: Path

    @Test
    fun `a file is emitted once, when two passes in a row see the same positive size`() {
        val done = dir.resolve("done.png").apply { writeBytes(ByteArray(120)) }
        val growing = dir.resolve("growing.png").apply { writeBytes(ByteArray(10)) }
        val late = dir.resolve("late.png").apply { writeBytes(ByteArray(5)) }
        var listed = listOf(done, growing, late, dir.resolve("empty.png").createFile(), dir.resolve("missing.png"))
        // The lambda reads listed at each pass, so reassigning listed changes what the next
        // changedFiles call sees.
        val filter = ChangedFileFilter { listed.map(Path::toString) }
        // The first pass has no earlier size to compare with, so nothing comes out.
        assertEquals(emptyList(), filter.changedFiles(dir))
        growing.writeBytes(ByteArray(20))
        listed = listed.filter { it != late }
        // growing went from 10 to 20 bytes and late is absent, so only done, still at 120 bytes,
        // matches.
        assertEquals(listOf(done.toString()), filter.changedFiles(dir))
        listed = listed + listOf(late)
        // late lost its size while it was not listed, so it needs two more passes.
        assertEquals(listOf(growing.toString()), filter.changedFiles(dir))
        assertEquals(listOf(late.toString()), filter.changedFiles(dir))
        // done is not given again although its size stays the same.
        assertEquals(emptyList(), filter.changedFiles(dir))
    }
}
