package app.runner

import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

/**
 * A last-writer-wins latest-frame store. Each frame [source] emits is written
 * to [target] through a temp file in [dir] that is then moved over it
 * atomically, so a reader never sees a torn file.
 *
 * [onSaved] is called with the target path and the running frame count only
 * after the new file is in place.
 */
class SaveFramesLambda(private val source: ScreencastSource, private val onSaved: suspend (targetPath: String, frameCount: Int) -> Unit, private val target: Path, private val dir: Path) {
  suspend fun runSuspend(scope: CoroutineScope) {
    var frameCount = 0
    source.frames().collect { frame ->
      // The write + rename is blocking I/O, so it runs on the IO dispatcher;
      // onSaved then runs back on the caller's context.
      runInterruptible(Dispatchers.IO) { writeAtomically(dir, frame, target) }
      // The count starts at 1 for the first saved frame and is reported only after the move
      // succeeds.
      onSaved(target.toString(), ++frameCount)
    }
  }

  private fun writeAtomically(dir: Path, frame: ByteArray, target: Path): Path {
    // The temp name is fixed, so frames are written one at a time. ATOMIC_MOVE needs it on the
    // same filesystem as target, or the move throws.
    val tmp = dir.resolve("screen.jpg.next")
    Files.write(tmp, frame)
    return Files.move(tmp, target, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
  }
}
