package com.altatix.findbugs.run

import app.runner.BrowserDriverResolver
import app.runner.ByHandMarker
import app.runner.CanonicalPaths
import app.runner.killTree
import app.runner.DebugPortFinder
import app.runner.FlowLoader
import app.runner.FrameOptions
import app.runner.RunStore
import app.runner.ServerProbe
import com.altatix.automator.spec.ScreenFrame
import com.altatix.automator.spec.SpecEvent
import com.altatix.automator.spec.SpecRun
import com.altatix.automator.spec.SpecStatus
import com.altatix.client.Json
import com.altatix.findbugs.engine.Engine
import com.altatix.findbugs.suite.SpecHeader
import com.altatix.findbugs.target.Served
import com.altatix.mobilepilot.MaestroFlow
import java.nio.file.Files
import java.nio.file.Path
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference
import kotlin.jvm.internal.Ref
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext

/**
 * Runs Playwright specs with the project's own `playwright test`, in the Chrome that [browsers]
 * finds, and keeps what each run shows in [store].
 *
 * [runsDir] holds one folder per run. [playwrightBin] is the `playwright` command; a relative one
 * is looked for in the spec's folder and the folders above it, as `npx` does. [probe] makes sure
 * the page a spec opens is served. [keptState] gives the kept sign-in state for a spec that asks
 * for one, or null.
 */
class PlaywrightChecks(
    private val runsDir: Path,
    private val store: RunStore,
    private val browsers: BrowserDriverResolver,
    private val playwrightBin: Path,
    private val probe: ServerProbe,
    private val keptState: suspend (Path, SpecHeader) -> Path?,
) {
    /** One run at a time, since [frames] watches the live one. */
    private val runLock = Mutex()

    /** The runner of the live run, and the DevTools ports of its browsers in the order they opened. */
    @Volatile private var live: Process? = null
    private val debugPorts = CopyOnWriteArrayList<Int>()

    /**
     * Runs the spec [flow] of the project at [path] and returns what it showed. [onStart] gets the
     * run id, [onLine] each console line, [onScreen] each new screen picture with its number.
     */
    suspend fun runChecks(
        path: Path,
        flow: MaestroFlow,
        onStart: suspend (runId: String) -> Unit,
        onLine: suspend (line: String) -> Unit,
        onScreen: suspend (screenPath: String, frame: Int) -> Unit,
    ): RunEvidence {
        MutexLocker(runLock).runSuspend()
        var draft: Path? = null
        try {
            val label = (flow as? MaestroFlow.File)?.path ?: "draft.pw.ts"
            val root = CanonicalPaths.canonicalPath(path)
            fun blocked(error: String, signIn: SignInNeeded? = null) =
                RunEvidence(CheckStatus.BLOCKED, null, label, error = error, root = root, engine = Engine.PLAYWRIGHT, signIn = signIn)
            val text = when (flow) {
                is MaestroFlow.File -> runInterruptible(Dispatchers.IO) { FlowLoader.readSpecFile(path, flow.path) }
                is MaestroFlow.Draft -> flow.source
            } ?: return blocked("`$label` cannot be read in this folder. Name a spec of the folder, such as `.playwright/login.pw.ts`.")
            val header = SpecHeader.parse(text)
            val url = header.url ?: return blocked("`$label` names no page. Add a `// url: http://localhost:3000/` line at its top, then run again.")
            val state = keptState(path, header)
            val byHand = header.session?.let(ByHandMarker::extractByHandLabel)
            if (byHand != null && state == null) {
                return blocked("`$label` needs the sign-in `$byHand`, which nobody has made yet. Ask the person to sign in by hand, then run again.", SignInNeeded(byHand, url))
            }
            // The page must be served before the browser opens it.
            val served = probe.check(path, url, store.latestRunsByFlow(path)[label])
            if (served is Served.Refused) return blocked(served.reason)
            val go = served as Served.Go

            val id = UUID.randomUUID().toString()
            val runDir = runInterruptible(Dispatchers.IO) { Files.createDirectories(runsDir.resolve(id)) }
            val startedAt = System.currentTimeMillis()
            val spec = when (flow) {
                is MaestroFlow.File -> path.resolve(flow.path).normalize()
                is MaestroFlow.Draft -> path.resolve(".playwright").resolve(".find-bugs-$id.pw.ts").also {
                    draft = it
                    runInterruptible(Dispatchers.IO) { Files.createDirectories(it.parent); Files.writeString(it, flow.source) }
                }
            }
            onStart(id)
            val outcome = coroutineScope {
                SpecRunTask(runDir, state, spec.toString(), spec.parent.toString(), url, this@PlaywrightChecks, onScreen, AtomicInteger(), onLine)(this)
            }
            val log = runDir.resolve("console.log")
            runInterruptible(Dispatchers.IO) { Files.writeString(log, outcome.output.joinToString("")) }
            val evidence = RunEvidence(
                outcome.status, null, label,
                failures = outcome.failures,
                log = log.toString(),
                error = outcome.message,
                id = id,
                root = root,
                pictures = runInterruptible(Dispatchers.IO) { store.listImages(runDir) },
                startedAt = startedAt,
                endedAt = System.currentTimeMillis(),
                runner = go.runner,
                server = go.server,
                engine = Engine.PLAYWRIGHT,
                page = outcome.url,
            )
            withContext(NonCancellable) { store.writeEvidence(evidence) }
            return evidence
        } finally {
            withContext(NonCancellable + Dispatchers.IO) { draft?.let { DeleteFileJob(it).runIn(this) } }
            runLock.unlock()
        }
    }

    /** What the reporter says while [run] runs; collecting starts the runner, cancelling stops it. */
    fun events(run: SpecRun): Flow<SpecEvent> = flow {
        val browser = browsers.resolveOffline()?.browser ?: return@flow emit(SpecEvent.CouldNotRun(
            "Web tests need Google Chrome, which was not found on this machine. `find-bugs setup` says what to install; then run again.", null))
        val project = runInterruptible(Dispatchers.IO) { generateSequence(Path.of(run.suiteId)) { it.parent }.firstOrNull { Files.isRegularFile(it.resolve(playwrightBin)) } }
            ?: return@flow emit(SpecEvent.CouldNotRun(
                "This folder has no Playwright of its own. Run `npm install -D @playwright/test` in it, then run again.", null))
        val process = runInterruptible(Dispatchers.IO) { start(run, project, browser) }
        debugPorts.clear()
        live = process
        val output = StringBuilder()
        val errors = ArrayList<String>()
        var tests = 0
        var ended: SpecEvent.Ended? = null
        try {
            coroutineScope {
                val lines = Channel<String>(Channel.UNLIMITED)
                launch(Dispatchers.IO) { process.inputStream.bufferedReader().useLines { all -> all.forEach { lines.trySend(it) } }; lines.close() }
                try {
                    for (line in lines) {
                        if (!line.startsWith(EVENT)) {
                            output.append(line).append('\n')
                            continue
                        }
                        val said = Json.mapper.readValue(line.removePrefix(EVENT), ReporterLine::class.java)
                        when (said.type) {
                            "error" -> errors += said.message
                            "end" -> ended = SpecEvent.Ended(SpecStatus.of(said.status), null)
                            else -> said.event()?.let {
                                if (it is SpecEvent.Began) tests++
                                emit(it)
                            }
                        }
                    }
                } catch (e: Throwable) {
                    // Stopping the runner ends its output, and so the reading.
                    stop(process)
                    throw e
                }
            }
            val exit = runInterruptible(Dispatchers.IO) { process.waitFor() }
            val end = ended
            emit(
                if (end != null && (tests > 0 || errors.isEmpty())) end.copy(output = output.toString())
                else SpecEvent.CouldNotRun(errors.firstOrNull() ?: "The test runner stopped (exit $exit) before any test ran.", output.toString()),
            )
        } finally {
            live = null
            debugPorts.clear()
            stop(process)
        }
    }

    /** The screen of the browser number [index] (one per attempt) of the live run. */
    fun frames(index: Int): Flow<ScreenFrame> = flow {
        // Each attempt opens its own browser under the runner; the index-th one found is this one.
        while (debugPorts.size <= index) {
            val port = live?.let { runInterruptible(Dispatchers.IO) { DebugPortFinder.findPort(it.pid()) } }
            if (port != null && port !in debugPorts) debugPorts += port else delay(pollInterval)
        }
        emitAll(FrameOptions(debugPorts[index]).frames())
    }

    /** Writes the run's config, reporter and `@playwright/test` stand-in beside its results, and starts the runner in [project]. */
    private fun start(run: SpecRun, project: Path, browser: String): Process {
        val runDir = run.resultsDir.parent
        val bin = project.resolve(playwrightBin)
        val reporter = runDir.resolve("reporter.cjs")
        Files.writeString(reporter, resource("reporter.cjs"))
        Files.writeString(runDir.resolve("shim.ts"), resource("shim.ts").replace("@@PACKAGE@@", bin.toRealPath().parent.toString()))
        val tsconfig = runDir.resolve("tsconfig.json")
        Files.writeString(tsconfig, Json.write(mapOf("compilerOptions" to mapOf("baseUrl" to ".", "paths" to mapOf("@playwright/test" to listOf("./shim.ts"))))))
        val use = mapOf(
            "baseURL" to run.reportName,
            "storageState" to run.statePath?.toString(),
            "screenshot" to "only-on-failure",
            "launchOptions" to mapOf("executablePath" to browser, "args" to chromiumArgs),
        ).filterValues { it != null }
        val config = runDir.resolve("playwright.config.mjs")
        Files.writeString(config, "export default " + Json.write(mapOf(
            "testDir" to run.suiteId,
            "testMatch" to listOf(run.specFileName),
            "outputDir" to run.resultsDir.toString(),
            "retries" to run.retryCount,
            "workers" to 1,
            "reporter" to listOf(listOf(reporter.toString())),
            "use" to use,
        )) + ";\n")
        val builder = ProcessBuilder(bin.toString(), "test", "-c", config.toString(), "--tsconfig", tsconfig.toString())
            .directory(project.toFile())
            .redirectErrorStream(true)
            .redirectInput(ProcessBuilder.Redirect.from(java.io.File("/dev/null")))
        run.endedAt?.let { builder.environment()["FB_END_URL"] = it.toString() }
        run.stateAfterPath?.let { builder.environment()["FB_STATE_AFTER"] = it.toString() }
        return builder.start()
    }

    private fun stop(process: Process) = process.killTree()

    private fun resource(name: String): String =
        PlaywrightChecks::class.java.getResourceAsStream("/findbugs/playwright/$name")!!.use { it.readBytes().decodeToString() }

    /** One line of the reporter, as `reporter.cjs` writes it. */
    private data class ReporterLine(
        val type: String = "",
        val title: String = "",
        val error: String? = null,
        val durationMs: Long = 0,
        val message: String = "",
        val line: Int? = null,
        val snippet: String? = null,
        val status: String? = null,
    ) {
        fun event(): SpecEvent? = when (type) {
            "testBegin" -> SpecEvent.Began(title)
            "stepBegin" -> SpecEvent.StepBegan(title)
            "stepEnd" -> SpecEvent.StepEnded(title, error)
            "actionBegin" -> SpecEvent.ActionBegan(title)
            "actionEnd" -> SpecEvent.ActionEnded(title, error, durationMs)
            "failed" -> SpecEvent.Failed(message, line, snippet)
            "testEnd" -> SpecEvent.TestEnded(SpecStatus.of(status), durationMs)
            else -> null
        }
    }

    /**
     * Runs [run] to its end, passing each console line to [lineCallback]. [summary] names the spec
     * in failures that come before any test began.
     */
    suspend fun runGivenSpec(run: SpecRun, summary: String, lineCallback: suspend (String) -> Unit): GivenResult =
        coroutineScope {
            val lines = LineSink(StringBuilder(), lineCallback)
            val currentTest = Ref.ObjectRef<String>().apply { element = summary }
            val anyNavigated = Ref.BooleanRef()
            val failures = ArrayList<String>()
            val checkStatus = Ref.ObjectRef<CheckStatus>().apply { element = CheckStatus.BLOCKED }
            val blockReason = Ref.ObjectRef<String?>()
            RunCollection(
                checks = this@PlaywrightChecks,
                run = run,
                currentTest = currentTest,
                sink = { lines appendLine it },
                navigated = Ref.BooleanRef(),
                anyNavigated = anyNavigated,
                failures = failures,
                output = Ref.ObjectRef<String?>(),
                checkStatus = checkStatus,
                blockReason = blockReason,
            ).runIn(this)
            GivenResult(
                passed = checkStatus.element == CheckStatus.PASSED,
                failedAfterNavigation = anyNavigated.element,
                headline = blockReason.element ?: failures.firstOrNull(),
                detail = failures.joinToString("\n"),
                failures = failures,
                status = checkStatus.element,
            )
        }

    /**
     * How a spec run ended: [status] is BLOCKED when it could not run. [failedAfterNavigation] is true when
     * a failure came right after a page was opened; [headline] is why it could not run, else its
     * first failure.
     */
    data class GivenResult(
        val passed: Boolean,
        val failedAfterNavigation: Boolean,
        val headline: String?,
        val detail: String,
        val failures: List<String> = emptyList(),
        val status: CheckStatus,
    )

    /**
     * What a spec run comes to: its status and message, the console [output], the address it
     * ended on, whether it ran cleanly, and its [failures].
     */
    data class CheckOutcome(
        val status: CheckStatus,
        val message: String?,
        val detail: String,
        val output: List<String>,
        val url: String?,
        val ranCleanly: Boolean,
        val failures: List<String> = emptyList(),
    )

    companion object {
        private const val EVENT = "@@fb "
        private val pollInterval = 300.milliseconds

        /** Root may not use Chromium's sandbox, and this machine's closed network must not be tried. */
        private val chromiumArgs = listOf("--remote-debugging-port=0", "--no-sandbox", "--disable-background-networking", "--disable-component-update", "--disable-quic")

        /**
         * Saves the screen of each attempt of the live run to [screenshot] in turn, one attempt
         * after the other, and passes each picture to [screenCallback]. [lastUrl] keeps the address
         * last shown.
         */
        suspend fun watchRun(
            checks: PlaywrightChecks,
            retryCount: Int,
            lastUrl: AtomicReference<String>,
            screenCallback: suspend (String, Int) -> Unit,
            screenshot: Path,
            counter: AtomicInteger,
            runDir: Path,
        ) = coroutineScope {
            for (index in 0..retryCount) {
                FrameCaptureLambda(checks, index, lastUrl, screenCallback, screenshot, counter, runDir).runSuspend(this)
            }
        }
    }
}
