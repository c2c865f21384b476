package com.altatix.findbugs.run

import java.nio.file.Path
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope

/** Suspending body of a [PlaywrightChecks] frame-capture coroutine — see [runSuspend]. */
internal class FrameCaptureLambda(
    private val checks: PlaywrightChecks,
    private val index: Int,
    private val urlRef: AtomicReference<String>,
    private val emitter: suspend (String, Int) -> Unit,
    private val targetFile: Path,
    private val counter: AtomicInteger,
    private val pageDir: Path,
) {
    /**
     * Collects the frame flow for page [index] with a [FrameCaptureCollector]
     * until the flow completes.
     */
    suspend fun runSuspend(scope: CoroutineScope) {
        val frames = checks.frames(index)
        // Suspends until the flow completes. An I/O failure in the collector ends capture for this
        // page, and targetFile keeps the last frame that was fully moved.
        frames.collect(FrameCaptureCollector(urlRef, emitter, targetFile, counter, pageDir))
    }
}
