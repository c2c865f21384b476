package app.runner

import com.altatix.client.Json
import com.altatix.findbugs.run.RunEvidence
import com.altatix.findbugs.run.RunStart
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.util.Comparator
import kotlin.io.path.deleteIfExists
import kotlin.io.path.extension
import kotlin.io.path.getLastModifiedTime
import kotlin.io.path.isDirectory
import kotlin.io.path.isRegularFile
import kotlin.io.path.moveTo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible
import tools.jackson.core.JacksonException

/**
 * Each run lives in runs/<id>: run.json holds its finished evidence and started.json marks it as
 * in flight.
 */
class RunStore(private val rootDir: Path) {

  /** Resolves [id] to `<root>/runs/<id>`, or null when [id] fails validation. */
  private fun runDir(id: String): Path? =
    id.takeIf { it.matches(idPattern) }?.let { rootDir.resolve("runs").resolve(it) }

  /**
   * Reads the run evidence stored in [dir], returning null when the directory holds no run or
   * its file fails to read or parse.
   */
  private fun readEvidence(dir: Path): RunEvidence? = try {
    val f = dir.resolve("run.json")
    if (f.isRegularFile()) Json.mapper.readValue(Files.readString(f), RunEvidence::class.java) else null
  } catch (_: IOException) {
    null
  } catch (_: JacksonException) {
    null
  }

  /** Writes [evidence] to its run directory via temp file plus atomic move. No-op when no run dir exists. */
  suspend fun writeEvidence(evidence: RunEvidence) {
    runInterruptible(Dispatchers.IO) {
      val dir = evidence.id?.let { runDir(it) } ?: return@runInterruptible
      if (!dir.isDirectory()) return@runInterruptible
      // The temp file is made in the target directory so the atomic move stays on one file system,
      // and readers never see a partly written run.json.
      val tmp = Files.createTempFile(dir, "run", ".json.tmp")
      Files.writeString(tmp, Json.write(evidence))
      tmp.moveTo(dir.resolve("run.json"), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
    }
  }

  /** Persists the start marker for an in-flight run. */
  suspend fun writeStarted(start: RunStart) {
    runInterruptible(Dispatchers.IO) {
      val dir = runDir(start.id) ?: return@runInterruptible
      if (!dir.isDirectory()) return@runInterruptible
      try {
        Files.writeString(dir.resolve("started.json"), Json.write(start))
      } catch (_: IOException) {
      }
    }
  }

  /** Deletes the persisted start marker of run [id]. */
  suspend fun clearStarted(id: String) {
    runInterruptible(Dispatchers.IO) {
      try {
        runDir(id)?.resolve("started.json")?.deleteIfExists()
      } catch (_: IOException) {
      }
    }
  }

  /**
   * Lists run directories that have a start marker but no completed evidence yet.
   */
  suspend fun listStartedRuns(): List<RunStart> = runInterruptible(Dispatchers.IO) {
    val base = rootDir.resolve("runs")
    if (!base.isDirectory()) return@runInterruptible emptyList()
    Files.list(base).use { ls -> ls.filter { it.isDirectory() }.toList() }
      .filter { dir -> !dir.resolve("run.json").isRegularFile() && dir.resolve("started.json").isRegularFile() }
      .mapNotNull { dir -> try {
        Json.mapper.readValue(Files.readString(dir.resolve("started.json")), RunStart::class.java)
      } catch (_: IOException) { null } catch (_: JacksonException) { null } }
  }

  suspend fun loadRun(id: String): RunEvidence? = runInterruptible(Dispatchers.IO) {
    runDir(id)?.let { readEvidence(it) }
  }

  /**
   * Latest run per flow scoped to [root], by `endedAt` (missing counts as 0).
   */
  suspend fun latestRunsByFlow(root: Path): Map<String, RunEvidence> = runInterruptible(Dispatchers.IO) {
    val base = rootDir.resolve("runs")
    if (!base.isDirectory()) return@runInterruptible emptyMap()
    val rootStr = CanonicalPaths.canonicalPath(root)
    Files.list(base).use { ls -> ls.map { readEvidence(it) }.toList() }
      .filterNotNull()
      .filter { it.root == rootStr }
      .groupBy { it.flow }
      .mapValues { (_, runs) ->
        runs.maxBy { it.endedAt ?: 0L }
      }
  }

  /**
   * Deletes run directories without readable evidence that were last modified more than 24 h
   * before [now], and runs beyond the newest [keepPerFlow] per (root, flow) whose id is not in
   * [keep]. Returns the number of directories deleted.
   */
  suspend fun pruneRuns(
    keep: Set<String>,
    keepPerFlow: Int = 20,
    now: Long = System.currentTimeMillis(),
  ): Int = runInterruptible(Dispatchers.IO) {
    val base = rootDir.resolve("runs")
    if (!base.isDirectory()) return@runInterruptible 0
    // 24 h is 86,400,000 ms.
    val cutoffMs = 24 * 60 * 60 * 1000L
    val dirs = Files.list(base).use { ls -> ls.filter { it.isDirectory() }.toList() }
    val corruptStale = mutableListOf<Path>()
    val runs = mutableListOf<RunEvidence>()
    for (dir in dirs) {
      val run = readEvidence(dir)
      if (run == null) {
        // If the time cannot be read, the directory is treated as just modified and kept.
        val modified = try { Files.getLastModifiedTime(dir).toMillis() } catch (_: IOException) { now }
        if (now - modified > cutoffMs) corruptStale.add(dir)
        continue
      }
      runs.add(run)
    }
    val withEvidence = runs
      .groupBy { it.root to it.flow }
      .flatMap { (_, runs) ->
        runs.sortedByDescending { it.endedAt ?: it.startedAt ?: 0L }.drop(keepPerFlow)
      }
      .filter { it.id !in keep }
      .mapNotNull { run -> run.id?.let { runDir(it) } }
    (corruptStale + withEvidence).count { deleteRecursively(it) }
  }

  /** Deletes [dir] and all its contents; returns false on an I/O error. */
  private fun deleteRecursively(dir: Path): Boolean = try {
    // Reverse path order puts every child before its parent, so each directory is already empty
    // when it is deleted.
    Files.walk(dir).use { ws -> ws.sorted(Comparator.reverseOrder()).forEach { it.deleteIfExists() } }
    true
  } catch (_: IOException) {
    false
  }

  /** Image files under [dir] (up to depth 8), oldest first, ties ordered by path. */
  fun listImages(dir: Path): List<String> = try {
    // The depth counts dir itself as 0.
    Files.find(dir, 8, { p, attrs -> attrs.isRegularFile && p.extension.lowercase() in imageExtensions })
      .use { ls -> ls.sorted(compareBy<Path>({ it.getLastModifiedTime() }, { it.toString() })).map { it.toString() }.toList() }
  } catch (_: IOException) {
    emptyList()
  }

  companion object {
    private val imageExtensions = setOf("png", "jpg")
    /**
     * Only letters, digits and hyphens are allowed, so an id can never add a path separator or
     * "..", and it always resolves to a direct child of runs.
     */
    private val idPattern = Regex("[A-Za-z0-9-]{1,64}")
  }
}
