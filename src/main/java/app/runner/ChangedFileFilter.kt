package app.runner

import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path

// Emits each file once, when a stable size shows it has stopped being written.
class ChangedFileFilter(private val pathLister: (Path) -> List<String>) {
    // Files already emitted. These are never returned again.
    private val seen = HashSet<String>()
    private var lastSizes: Map<String, Long> = emptyMap() // size seen on the last pass, per pending file

    fun changedFiles(path: Path): List<String> {
        // Only files not emitted yet.
        val pending: List<String> = pathLister(path).filter { file: String -> file !in seen }
        val sizes: Map<String, Long> = pending.associateWith { file: String -> fileSize(file) }

        // A file is emitted only when two passes see the same positive size: 120 then 120 emits
        // it, while 0 or -1 from a failed read never does.
        val stable: List<String> = sizes.filter { (file: String, size: Long) -> size > 0 && lastSizes[file] == size }
            .keys
            .toList()

        // Replaced whole, so files no longer listed lose their size.
        lastSizes = sizes
        seen += stable
        return stable
    }

    private fun fileSize(path: String): Long = try {
        Files.size(Path.of(path))
    } catch (e: IOException) {
        -1L
    }
}
