package com.altatix.findbugs.run

import kotlinx.coroutines.sync.Mutex

/**
 * Takes the shared [mutex] and keeps it held; nothing here releases it.
 */
internal class MutexLocker(private val mutex: Mutex) {

  suspend fun runSuspend() {
    // Suspends until the mutex is free. Mutex is not reentrant, so a repeat call waits until
    // someone else unlocks.
    mutex.lock()
  }
}
