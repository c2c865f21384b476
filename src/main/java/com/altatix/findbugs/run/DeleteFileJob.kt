package com.altatix.findbugs.run

import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.CoroutineScope

/**
 * Removes a file and answers whether it was removed.
 */
internal class DeleteFileJob(
    private val path: Path,
) {
    /** Whether a file was removed. */
    suspend fun runIn(scope: CoroutineScope): Boolean = Files.deleteIfExists(path)
}
