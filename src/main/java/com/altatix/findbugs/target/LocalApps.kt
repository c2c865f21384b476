/*
 * Finds local HTTP servers by listing listening TCP sockets with lsof (or ss if lsof fails),
 * adding localhost ports taken from the given URLs, and sending a HEAD request to each port. Each
 * port that answers is then enriched with its process's program label, working directory, ancestor
 * pids and a detected project stack. find does a single pass, while watch polls and emits only
 * when the result list changes. findIn is the shared pipeline behind both, and the parsing helpers
 * depend only on their string inputs.
 */
package com.altatix.findbugs.target

import com.altatix.process.ProcessSpec
import java.net.HttpURLConnection
import java.net.Proxy
import java.net.URI
import java.nio.file.Path
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlin.time.TimeSource
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import app.runner.ProcessException
import app.runner.ProcessOptions
import app.runner.ProcessRunner
import app.runner.ProjectDetector

object LocalApps {
    private val runner: ProcessRunner = ProcessOptions()
    /**
     * Lowercased base names for which programName looks past the executable to a script, module,
     * jar or class argument.
     */
    private val interpreters = setOf(
        "node", "bun", "deno", "python", "python3", "ruby", "php", "java",
        "dotnet", "tsx", "ts-node",
    )
    /**
     * Options whose next argument is a value rather than the script; only the value after -m is
     * itself taken as the script, since it names a module.
     */
    private val optionsWithValue = setOf(
        "-cp", "-classpath", "--class-path", "-p", "--module-path",
        "-r", "--require", "--import", "--loader", "-m", "-I", "-e", "-c",
    )
    /**
     * How long watch keeps re-probing after the listener list or command map last changed.
     */
    private val probeTimeout = 60.seconds

    /**
     * program is the label from programName; ancestors starts with the pid itself and continues up
     * through its parents, so toLocalApps can match a command registered for a parent process.
     */
    data class Described(val program: String?, val ancestors: List<Long>)

    suspend fun find(
        root: Path? = null,
        urls: List<String> = emptyList(),
        excludedPorts: Set<Int> = emptySet(),
        commandByPid: Map<Long, String> = emptyMap(),
    ): List<LocalApp> = findIn(listeners(), root, urls, excludedPorts, commandByPid)

    fun watch(
        root: Path?,
        urls: () -> List<String>,
        excludedPorts: Set<Int>,
        commandByPid: suspend () -> Map<Long, String>,
        interval: Duration = 2.seconds,
    ): Flow<List<LocalApp>> = flow {
        /**
         * Holds the last listener list and command map; starting at null guarantees the first loop
         * iteration probes.
         */
        var seen: Pair<List<Listener>, Map<Long, String>>? = null
        var stableUntil = TimeSource.Monotonic.markNow()
        var last: List<LocalApp>? = null
        while (true) {
            val found = listeners()
            val commands = commandByPid()
            val key = found to commands
            // After a change, keep probing for a while; once that period is over, only probe on change.
            if (key != seen) stableUntil = TimeSource.Monotonic.markNow() + probeTimeout
            // With an unchanged key, ports are still re-probed until stableUntil passes, so a port
            // that starts answering HTTP some time after binding is still found; after that,
            // nothing is probed until the key changes.
            if (key != seen || stableUntil.hasNotPassedNow()) {
                seen = key
                val result = findIn(key.first, root, urls(), excludedPorts, key.second)
                // last is updated even when nothing is emitted, so an identical result is never
                // emitted twice in a row.
                if (result != last) emit(result)
                last = result
            }
            delay(interval)
        }
    }

    private suspend fun findIn(
        listeners: List<Listener>,
        root: Path?,
        urls: List<String>,
        excludedPorts: Set<Int>,
        commandByPid: Map<Long, String>,
    ): List<LocalApp> = coroutineScope {
        val extra = urls.mapNotNull { portOf(it) }
            .filter { port -> listeners.none { it.port == port } }
            .map { Listener(null, "127.0.0.1", it) }
        val candidates = (listeners + extra).filter { it.port !in excludedPorts }
        // Keeps at most 64 ports, in list order, and the Semaphore below caps concurrent probes at
        // 12.
        val groups = candidates.groupBy { it.port }.entries.take(64)
        val semaphore = Semaphore(12)
        val answered = groups.map { (port, group) ->
            async {
                semaphore.withPermit {
                    // Tries each distinct host until one answers, then pairs the group's first
                    // listener (and so its pid) with the content type; ports that never answer
                    // become null and are dropped.
                    group.map { it.host }.distinct().firstNotNullOfOrNull { fetchContentType("http://$it:$port") }
                        ?.let { group.first() to it }
                }
            }
        }.awaitAll().filterNotNull()
        val pids = answered.mapNotNull { it.first.pid }.distinct()
        val cwds = cwdByPid(pids)
        // ProcessHandle queries block, so they run on the IO dispatcher.
        val described = runInterruptible(Dispatchers.IO) { pids.associateWith { describe(it) } }
        // Any content type containing "html", e.g. "text/html; charset=utf-8", marks the port as a
        // page.
        val htmlPorts = answered.filter { (_, type) -> "html" in type }.map { it.first.port }.toSet()
        val detections = runInterruptible(Dispatchers.IO) { detectPrograms(pids, described, cwds, root) }
        toLocalApps(answered.map { it.first }, described, cwds, commandByPid, root, System.getProperty("user.home"), htmlPorts, detections)
    }

    /**
     * Builds one LocalApp per listener, sorted with apps that are "here" first, then pages, then
     * by ascending port.
     */
    fun toLocalApps(
        listeners: List<Listener>,
        described: Map<Long, Described>,
        cwds: Map<Long, String>,
        commandByPid: Map<Long, String>,
        root: Path?,
        home: String?,
        htmlPorts: Set<Int>,
        detections: Map<Long, String>,
    ): List<LocalApp> = listeners.map { listener ->
        val info = listener.pid?.let(described::get)
        // Uses the nearest entry in the ancestor chain, starting with the process itself, that has
        // a known command.
        val command = info?.ancestors?.firstNotNullOfOrNull(commandByPid::get)
        val cwd = listener.pid?.let(cwds::get)
        // Both paths are normalized before the prefix check, and a cwd string that Path.of rejects
        // yields false.
        val inRoot = cwd != null && root != null && runCatching {
            Path.of(cwd).normalize().startsWith(root.normalize())
        }.getOrDefault(false)
        val display = when {
            cwd == null -> null
            // With root /work and cwd /work/app/web this gives "app/web"; when cwd equals root,
            // the relativized path is empty and becomes ".".
            inRoot -> root.normalize().relativize(Path.of(cwd).normalize()).joinToString("/").ifEmpty { "." }
            // With home /Users/a and cwd /Users/a/site this gives "~/site"; a cwd equal to home
            // has no trailing slash and is kept as is.
            home != null && cwd.startsWith("$home/") -> "~" + cwd.removePrefix(home)
            else -> cwd
        }
        LocalApp(
            url = "http://localhost:${listener.port}",
            port = listener.port,
            program = info?.program,
            folder = display,
            runner = command,
            here = command != null || inRoot,
            page = listener.port in htmlPorts,
            stack = listener.pid?.let(detections::get),
        )
    }.sortedWith(compareBy({ !it.here }, { !it.page }, { it.port }))

    /**
     * In lsof -F output, a "p" line sets the pid used by the following "n" address lines; this
     * process's own sockets are skipped.
     */
    fun parseLsof(output: String, ownPid: String?): List<Listener> {
        var pid = ""
        return output.lineSequence().mapNotNull { line ->
            when {
                line.startsWith("p") -> { pid = line.drop(1); null }
                line.startsWith("n") && pid != ownPid -> parseListener(pid.toLongOrNull(), line.drop(1))
                else -> null
            }
        }.distinct().sortedWith(compareBy({ it.port }, { it.host })).toList()
    }

    private fun parseListener(pid: Long?, address: String): Listener? {
        val host = when (address.substringBeforeLast(':')) {
            "*", "0.0.0.0", "127.0.0.1" -> "127.0.0.1"
            "::", "::1", "[::]", "[::1]" -> "[::1]"
            else -> return null
        }
        val port = address.substringAfterLast(':').toIntOrNull() ?: return null
        // Port 0 and ports from 49152 up are dropped.
        return if (port in 1..<49152) Listener(pid, host, port) else null
    }

    /**
     * Examples: node with "--require x src/app.js" gives "app (node)", python3 with "-m
     * http.server" gives "http.server (python3)", java with "-cp lib com.ex.Main" gives "Main
     * (java)", and java with "-jar dist/x.jar" gives "x.jar (java)".
     */
    fun programName(command: String?, args: List<String>): String? {
        if (command == null) return null
        val name = command.substringAfterLast('/').substringAfterLast('\\').removeSuffix(".exe")
        if (name.isEmpty()) return null
        // Trailing digits and dots are stripped, so "python3.11" and "Python3" both match
        // "python".
        val base = name.lowercase().trimEnd { it.isDigit() || it == '.' }
        if (base !in interpreters) return name

        var skipNext = false
        var takeNext = false
        var afterJar = false
        var script: String? = null
        for (arg in args) {
            if (skipNext) {
                skipNext = false
                // Only the value after -m becomes the script; other option values are skipped and
                // scanning continues.
                script = if (takeNext) arg else null
                takeNext = false
                if (script != null) break
                continue
            }
            if (afterJar) {
                script = arg
                break
            }
            when {
                arg == "-jar" -> afterJar = true
                arg in optionsWithValue -> { skipNext = true; takeNext = arg == "-m" }
                !arg.startsWith("-") -> { script = arg; break }
            }
        }
        if (script == null) return name
        val scriptBase = script.substringAfterLast('/').substringAfterLast('\\')
        val label = when {
            '/' in script || '\\' in script ->
                if (afterJar) scriptBase else scriptBase.removeSuffix(".js").removeSuffix(".mjs").removeSuffix(".cjs")
            afterJar || !base.startsWith("java") -> scriptBase
            else -> scriptBase.substringAfterLast('.')
        }
        // An empty label, or one equal to the executable name, returns the bare name.
        return if (label.isNotEmpty() && label != name) "$label ($name)" else name
    }

    private fun describe(pid: Long): Described {
        // A process that has already exited gets no program, and its only ancestor is itself.
        val handle = ProcessHandle.of(pid).orElse(null) ?: return Described(null, listOf(pid))
        val info = handle.info()
        val ancestors = generateSequence(handle) { it.parent().orElse(null) }.map(ProcessHandle::pid).toList()
        return Described(
            program = programName(info.command().orElse(null), info.arguments().orElse(null)?.toList().orEmpty()),
            ancestors = ancestors.ifEmpty { listOf(pid) },
        )
    }

    private suspend fun listeners(): List<Listener> {
        // If lsof yields nothing usable, runCommand returns null and the code falls back to ss,
        // whose listeners carry no pid.
        val lsof = if (System.getProperty("os.name").startsWith("Mac")) "/usr/sbin/lsof" else "lsof"
        runCommand(listOf(lsof, "-nP", "-iTCP", "-sTCP:LISTEN", "-Fpn"))?.let { output ->
            return parseLsof(output, ProcessHandle.current().pid().toString())
        }
        val output = runCommand(listOf("ss", "-H", "-ltn")).orEmpty()
        return output.lineSequence().mapNotNull(::parseSs).distinct()
            .sortedWith(compareBy({ it.port }, { it.host })).toList()
    }

    /**
     * The fourth whitespace-separated field of an ss -H -ltn line is the local address:port.
     */
    private fun parseSs(line: String): Listener? =
        line.trim().split(Regex("""\s+""")).getOrNull(3)?.let { parseListener(null, it) }

    private suspend fun cwdByPid(pids: List<Long>): Map<Long, String> {
        if (pids.isEmpty()) return emptyMap()
        val lsof = if (System.getProperty("os.name").startsWith("Mac")) "/usr/sbin/lsof" else "lsof"
        // The output is parsed even when the command reports failure, so pids whose cwd could not
        // be read are simply absent from the map.
        val output = runCommand(
            listOf(lsof, "-a", "-p", pids.joinToString(","), "-d", "cwd", "-Fpn"),
            allowFailure = true,
        ) ?: return emptyMap()
        val result = mutableMapOf<Long, String>()
        var pid: Long? = null
        for (line in output.lineSequence()) when {
            line.startsWith("p") -> pid = line.drop(1).toLongOrNull()
            line.startsWith("n") -> pid?.let { result[it] = line.drop(1) }
        }
        return result
    }

    private fun detectPrograms(
        pids: List<Long>,
        described: Map<Long, Described>,
        cwds: Map<Long, String>,
        root: Path?,
    ): Map<Long, String> = pids.mapNotNull { pid ->
        val program = described[pid]?.program
        // A cwd that is not a valid path is passed to the detector as null.
        val cwd = cwds[pid]?.let { runCatching { Path.of(it) }.getOrNull() }
        ProjectDetector.detect(program, cwd, root)?.let { pid to it }
    }.toMap()

    private fun portOf(url: String): Int? {
        val uri = runCatching { URI(url) }.getOrNull() ?: return null
        if (uri.scheme !in setOf("http", "https") || uri.host !in setOf("localhost", "127.0.0.1", "[::1]") || uri.userInfo != null) return null
        return uri.port.takeIf { it >= 0 } ?: if (uri.scheme == "https") 443 else 80
    }

    private suspend fun fetchContentType(url: String): String? = runInterruptible(Dispatchers.IO) {
        runCatching {
            (URI.create(url).toURL().openConnection(Proxy.NO_PROXY) as HttpURLConnection).run {
                try {
                    requestMethod = "HEAD"
                    connectTimeout = 350
                    readTimeout = 650
                    instanceFollowRedirects = false
                    responseCode.takeIf { it in (100..<600) }?.run { contentType.orEmpty().lowercase() }
                } finally {
                    disconnect()
                }
            }
        }.getOrNull()
    }

    private suspend fun runCommand(args: List<String>, allowFailure: Boolean = false): String? =
        try {
            // Commands get 3 seconds; unless allowFailure is set, a result that is not ok gives
            // null, and a ProcessException always gives null.
            runner.run(ProcessSpec(args), 3.seconds).let { if (it.ok || allowFailure) it.output else null }
        } catch (_: ProcessException) {
            null
        }

    /**
     * pid is null for listeners that come from ss or from URLs.
     */
    data class Listener(val pid: Long?, val host: String, val port: Int)
}
