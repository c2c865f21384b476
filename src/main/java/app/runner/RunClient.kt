package app.runner

import com.altatix.client.Json
import com.altatix.client.request.RunConfigurationRequest
import com.altatix.client.response.RunConfigurationResponse
import com.altatix.client.response.RunOutputEvent
import com.altatix.client.response.RunOutputResponse
import com.altatix.client.response.RunResponse
import java.io.File
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeoutOrNull
import tools.jackson.core.type.TypeReference

/**
 * Starts programs as runs of a folder, follows their output and end, and keeps each folder's
 * saved runners in `runners.json` under [home].
 *
 * Runs are children of the app: they end when the app ends.
 */
class RunClient(private val home: Path, private val scope: CoroutineScope) {
    private val live = MutableStateFlow<List<RunResponse>>(emptyList())
    private val processes = ConcurrentHashMap<String, Running>()
    private val lock = Mutex()

    init {
        Runtime.getRuntime().addShutdownHook(thread(start = false) { processes.values.forEach { it.kill() } })
    }

    /** Every run still going, and the last ones that ended, so their exit code can still be read. */
    val runs: StateFlow<List<RunResponse>> get() = live

    /** The saved runners of [folder], in the order they were saved. */
    suspend fun loadConfigurations(folder: Path): List<RunConfigurationResponse> =
        lock.withLock { runInterruptible(Dispatchers.IO) { readConfigurations()[canonicalPath(folder)].orEmpty() } }

    /** Saves a runner of [folder], replacing the one of the same name. */
    suspend fun saveConfiguration(folder: Path, request: RunConfigurationRequest): RunConfigurationResponse =
        lock.withLock {
            runInterruptible(Dispatchers.IO) {
                val all = readConfigurations().toMutableMap()
                val key = canonicalPath(folder)
                val list = all[key].orEmpty()
                val same = list.firstOrNull { it.definition.name.equals(request.name, ignoreCase = true) }
                val saved = RunConfigurationResponse(same?.id ?: UUID.randomUUID().toString().take(8), request)
                all[key] = if (same == null) list + saved else list.map { if (it === same) saved else it }
                writeConfigurations(all)
                saved
            }
        }

    /** Starts a saved runner unless it runs already; a group starts each of its members. */
    suspend fun start(configurationId: String) {
        val (folder, config) = configuration(configurationId)
        if (config.definition.launch.mode == "group") {
            members(folder, config).forEach { start(it.id) }
            return
        }
        if (live.value.any { it.configurationId == configurationId && it.endedAt == null }) return
        launch(Path.of(folder), config.definition, configurationId)
    }

    /** Stops a saved runner's runs (a group's members too), then starts it again. */
    suspend fun restart(configurationId: String) {
        val (folder, config) = configuration(configurationId)
        val ids = members(folder, config).map { it.id }.toSet() + configurationId
        live.value.filter { it.configurationId in ids && it.endedAt == null }.forEach { stop(it.id) }
        start(configurationId)
    }

    /**
     * Starts [request] in [folder] as a run; [key] names what started it. Throws [InstallFailure]
     * when the program it needs is not on this machine.
     */
    suspend fun createRun(folder: Path, key: String, request: RunConfigurationRequest): RunResponse =
        launch(folder, request, null)

    /** The run with [runId], while it is still listed. */
    fun findRun(runId: String): RunResponse? = live.value.firstOrNull { it.id == runId }

    /** The run with [runId]; a 404 when it is not known. */
    suspend fun getRunStatus(runId: String): RunResponse =
        findRun(runId) ?: throw CheckException(404, "No run `$runId` is known. Start it again.")

    /**
     * The run's output from its start, page by page. The flow ends once the run has ended and all
     * its output was sent; an unknown run ends it at once.
     */
    fun streamOutput(runId: String): Flow<RunOutputResponse> = flow {
        val running = processes[runId] ?: return@flow
        var sent = 0L
        while (true) {
            val state = running.progress.first { it.size > sent || it.ended }
            val (page, dropped, end) = running.read(sent)
            if (page.isNotEmpty()) emit(RunOutputResponse(if (dropped > 0) "$dropped bytes" else null, listOf(RunOutputEvent(page))))
            sent = end
            if (state.ended && sent >= running.progress.value.size) return@flow
        }
    }

    /** Stops a run and its children, and waits a while for it to end. */
    suspend fun stop(runId: String) {
        val running = processes[runId] ?: return
        if (running.progress.value.ended) return
        update(runId) { it.copy(state = "stopping") }
        runInterruptible(Dispatchers.IO) {
            running.process.descendants().forEach { it.destroy() }
            running.process.destroy()
            if (!running.process.waitFor(3, TimeUnit.SECONDS)) running.kill()
        }
        withTimeoutOrNull(10.seconds) { running.progress.first { it.ended } }
    }

    private suspend fun launch(folder: Path, request: RunConfigurationRequest, configurationId: String?): RunResponse {
        val launch = request.launch
        val argv = when (launch.mode) {
            "shell" -> listOf(launch.executable ?: "/bin/sh", "-c", launch.command.orEmpty())
            "process" -> listOfNotNull(launch.executable) + launch.args
            else -> throw InstallFailure(400, "`${request.name}` is a group of runners and runs nothing itself. Start its members.")
        }
        val dir = folder.resolve(request.cwd).normalize()
        if (!dir.startsWith(folder.normalize()) || !Files.isDirectory(dir)) {
            throw InstallFailure(400, "The folder `${request.cwd}` of `${request.name}` is not inside ${folder}. Give a folder of the project.")
        }
        if (request.toolchain != null) {
            runInterruptible(Dispatchers.IO) { requireProgram(dir, launch.command?.trim()?.substringBefore(' ') ?: argv[0], request.toolchain) }
        }
        val process = try {
            runInterruptible(Dispatchers.IO) {
                ProcessBuilder(argv).directory(dir.toFile()).redirectErrorStream(true)
                    .redirectInput(ProcessBuilder.Redirect.from(File("/dev/null"))).start()
            }
        } catch (e: IOException) {
            throw InstallFailure(424, "`${argv[0]}` could not be started: ${e.message}. Install it, then try again.")
        }
        val run = RunResponse(id = UUID.randomUUID().toString(), configurationId = configurationId, name = request.name,
            state = "running", appUrl = request.appUrl, pid = process.pid(), command = argv, startedAt = System.currentTimeMillis())
        val running = Running(process)
        processes[run.id] = running
        live.update { listed -> pruned(listed) + run }
        scope.launch(Dispatchers.IO) { follow(run, running) }
        return run
    }

    /** Reads the run's output until it ends, then marks it ended with its exit code. */
    private fun follow(run: RunResponse, running: Running) {
        val buffer = CharArray(8192)
        running.process.inputStream.reader(Charsets.UTF_8).use { reader ->
            while (true) {
                val n = try { reader.read(buffer) } catch (e: IOException) { -1 }
                if (n < 0) break
                val text = String(buffer, 0, n)
                running.append(text)
                if (run.configurationId != null && findRun(run.id)?.appUrl == null) {
                    LOCAL_URL.find(text)?.let { url -> update(run.id) { it.copy(appUrl = url.value) } }
                }
            }
        }
        val exit = running.process.waitFor()
        running.end()
        update(run.id) { it.copy(state = "stopped", endedAt = System.currentTimeMillis(), exitCode = exit) }
    }

    private fun update(runId: String, change: (RunResponse) -> RunResponse) =
        live.update { listed -> listed.map { if (it.id == runId) change(it) else it } }

    /** The list without ended runs beyond the last [KEEP_ENDED], and their output. */
    private fun pruned(listed: List<RunResponse>): List<RunResponse> {
        val dropped = listed.filter { it.endedAt != null }.sortedByDescending { it.endedAt }.drop(KEEP_ENDED).map { it.id }.toSet()
        dropped.forEach { processes.remove(it) }
        return listed.filterNot { it.id in dropped }
    }

    private fun requireProgram(dir: Path, program: String, toolchain: String) {
        val found = if (program.contains('/')) Files.isExecutable(dir.resolve(program))
        else System.getenv("PATH").orEmpty().split(File.pathSeparator).any { Files.isExecutable(Path.of(it, program)) }
        if (!found) throw InstallFailure(424, "`$program` is not installed on this machine, so the $toolchain tests cannot run. Install it, then run the test again.")
    }

    private suspend fun configuration(id: String): Pair<String, RunConfigurationResponse> =
        lock.withLock { runInterruptible(Dispatchers.IO) { readConfigurations() } }.firstNotNullOfOrNull { (folder, list) ->
            list.firstOrNull { it.id == id }?.let { folder to it }
        } ?: throw CheckException(404, "No runner has the id `$id`. List the folder's runners with `find-bugs runners .`.")

    private suspend fun members(folder: String, group: RunConfigurationResponse): List<RunConfigurationResponse> {
        val list = loadConfigurations(Path.of(folder))
        return list.filter { it.id in group.definition.launch.members }
    }

    private fun readConfigurations(): Map<String, List<RunConfigurationResponse>> {
        val file = home.resolve(FILE)
        if (!Files.exists(file)) return emptyMap()
        return Json.mapper.readValue(Files.readString(file), object : TypeReference<Map<String, List<RunConfigurationResponse>>>() {})
    }

    private fun writeConfigurations(all: Map<String, List<RunConfigurationResponse>>) {
        Files.createDirectories(home)
        val temp = Files.createTempFile(home, FILE, ".tmp")
        Files.writeString(temp, Json.write(all))
        Files.move(temp, home.resolve(FILE), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
    }

    /** How far a run's output has got, and whether the run has ended. */
    private data class Progress(val size: Long, val ended: Boolean)

    /** A started process and the output it printed, the oldest dropped past [MAX_OUTPUT] characters. */
    private class Running(val process: Process) {
        private val text = StringBuilder()
        private var dropped = 0L
        val progress = MutableStateFlow(Progress(0, false))

        @Synchronized
        fun append(chunk: String) {
            text.append(chunk)
            if (text.length > MAX_OUTPUT) {
                val cut = text.length - MAX_OUTPUT
                text.delete(0, cut)
                dropped += cut
            }
            progress.value = Progress(dropped + text.length, false)
        }

        /** The output after [from], how much was dropped before it, and where it ends. */
        @Synchronized
        fun read(from: Long): Triple<String, Long, Long> {
            val start = (from - dropped).coerceAtLeast(0).toInt()
            return Triple(text.substring(start), if (from < dropped) dropped - from else 0, dropped + text.length)
        }

        @Synchronized
        fun end() {
            progress.value = Progress(dropped + text.length, true)
        }

        fun kill() = process.killTree()
    }

    private companion object {
        const val FILE = "runners.json"
        const val KEEP_ENDED = 50
        const val MAX_OUTPUT = 8 shl 20
        val LOCAL_URL = Regex("""https?://(localhost|127\.0\.0\.1)(:\d+)?[^\s'"]*""")
    }
}
