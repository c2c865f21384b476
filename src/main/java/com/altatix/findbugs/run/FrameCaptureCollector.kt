package com.altatix.findbugs.run

import com.altatix.automator.spec.ScreenFrame
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.runInterruptible

/**
 * Per-page frame-capture body. For every frame it records the frame's URL,
 * writes the JPEG to a temporary file in [pageDir], atomically moves it onto
 * [targetFile] and then reports [targetFile] together with a running frame count.
 */
internal class FrameCaptureCollector(
    private val urlRef: AtomicReference<String>,
    private val emitter: suspend (String, Int) -> Unit,
    private val targetFile: Path,
    private val counter: AtomicInteger,
    private val pageDir: Path,
) : FlowCollector<ScreenFrame> {
    override suspend fun emit(frame: ScreenFrame) {
        urlRef.set(frame.url)
        // Blocking file I/O runs interruptibly on the IO dispatcher, so cancelling the coroutine
        // interrupts it.
        runInterruptible(Dispatchers.IO) {
            // The temporary name is fixed, so only one collector may write into a given pageDir at
            // a time. The temporary file must be on the same file store as targetFile, or
            // ATOMIC_MOVE throws.
            Files.write(pageDir.resolve(TMP_FILENAME), frame.jpeg)
            Files.move(
                pageDir.resolve(TMP_FILENAME),
                targetFile,
                StandardCopyOption.ATOMIC_MOVE,
                StandardCopyOption.REPLACE_EXISTING,
            )
        }
        // Counts only frames whose move succeeded, because a failed write or move throws first.
        emitter(targetFile.toString(), counter.incrementAndGet())
    }

    private companion object {
        const val TMP_FILENAME: String = "screen.jpg.next"
    }
}
