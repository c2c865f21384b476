/*
 * Runs one process in one of two roles. With the argument `app` it builds FindBugsApp, serves
 * commands over HTTP on the loopback address and writes the bound port to `app.port` in the data
 * home. With anything else it is a client: it finds the port from `FIND_BUGS_PORT` or that file,
 * posts the arguments, folder and optional standard input as a JSON CommandRequest, and exits with
 * 0 or 1. On the app side, answer decodes each request, runs execute on the request's thread and
 * turns thrown exceptions into HTTP status codes, while execute parses the words with Arguments
 * and dispatches on the command name.
 */
package app

import app.runner.AppInstallChecker
import app.runner.BrowserDriverResolver
import app.runner.CheckCoordinator
import app.runner.CheckException
import app.runner.DeviceLister
import app.runner.FactStore
import app.runner.HuntStore
import app.runner.InstallFailure
import app.runner.IssueStore
import app.runner.MaestroArtifacts
import app.runner.MaestroRunner
import app.runner.MaestroTool
import app.runner.Notifier
import app.runner.PluginExporter
import app.runner.PortProcessFinder
import app.runner.PromptBuilder
import app.runner.RequirementStore
import app.runner.RunClient
import app.runner.RunStore
import app.runner.RunnerResolver
import app.runner.ServerProbe
import app.runner.SetupService
import app.runner.SignInFiles
import app.runner.SignInWindows
import app.runner.TestDispatcher
import com.altatix.client.Json
import com.altatix.findbugs.CheckEvent
import com.altatix.findbugs.FindBugsGuide
import com.altatix.findbugs.OwnSkill
import com.altatix.findbugs.ReviewChanges
import com.altatix.findbugs.WebEngine
import com.altatix.findbugs.check.Check
import com.altatix.findbugs.engine.ProjectEngine
import com.altatix.findbugs.engine.TestRef
import com.altatix.findbugs.issue.IssueReport
import com.altatix.findbugs.knowledge.Fact
import com.altatix.findbugs.run.PlaywrightChecks
import com.altatix.findbugs.runner.RunnerDraft
import com.altatix.findbugs.target.LocalApps
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import tools.jackson.core.JacksonException
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URI
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.Executors
import kotlin.system.exitProcess
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.last
import kotlinx.coroutines.flow.onSubscription
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

/** `find-bugs app` runs the app; any other command is sent to the running app. */
fun main(args: Array<String>) {
    // The data home is shared by both roles: the app writes `app.port` here and the client reads
    // it back, so both must see the same `FIND_BUGS_HOME`.
    val home = System.getenv("FIND_BUGS_HOME")?.let(Path::of) ?: Path.of(System.getProperty("user.home"), ".find-bugs")
    if (args.firstOrNull() == "app") {
        // Port 0 lets the system pick a free port; serve returns the port actually bound, which is
        // what gets printed.
        val port = FindBugsApp(home).serve(System.getenv("FIND_BUGS_PORT")?.toIntOrNull() ?: 0)
        println("Find Bugs is running on 127.0.0.1:$port with its data in $home. Stop it with Ctrl-C.")
        // A thread joining itself waits until it is interrupted, which keeps the process alive
        // while the server's own threads answer requests, so in app mode the client code below is
        // never reached normally.
        Thread.currentThread().join()
    }
    // The environment variable wins over the file; when neither gives a number the port is null
    // and no connection is tried.
    val port = System.getenv("FIND_BUGS_PORT")?.toIntOrNull()
        ?: home.resolve("app.port").takeIf(Files::exists)?.let { Files.readString(it).trim().toIntOrNull() }
    // Standard input is read only when some argument is exactly `-`, so other commands never block
    // waiting for input that will not come.
    val stdin = if ("-" in args) System.`in`.readBytes().decodeToString() else null
    val request = CommandRequest(args.toList(), System.getProperty("user.dir"), stdin, System.getenv("FIND_BUGS_TOOL") ?: "find-bugs")
    // A missing port gives the same refusal as a refused connection.
    val (ok, text) = port?.let { sendCommand(it, request) } ?: (false to NO_APP)
    if (ok) println(text) else System.err.println(text)
    exitProcess(if (ok) 0 else 1)
}

/**
 * Used both when no port is known and when nothing listens on the known one, as with a leftover
 * `app.port` after the app stopped.
 */
private const val NO_APP = "No Find Bugs app is running. Start one with `find-bugs app` in another shell, then run this again."

/** One command as the command line sends it: its arguments, working folder, standard input and own name. */
data class CommandRequest(val args: List<String>, val cwd: String, val stdin: String? = null, val tool: String = "find-bugs")

/** Sends [request] to the app on [port]; true with the answer, or false with the refusal. */
fun sendCommand(port: Int, request: CommandRequest): Pair<Boolean, String> = try {
    /**
     * Every command goes to the single `/command` context that serve registers.
     */
    val connection = URI("http://127.0.0.1:$port/command").toURL().openConnection() as HttpURLConnection
    connection.requestMethod = "POST"
    connection.doOutput = true
    /**
     * A read timeout of 0 waits without limit, since `test` and `run` answer only when the whole
     * run has ended.
     */
    connection.readTimeout = 0
    connection.outputStream.use { it.write(Json.mapper.writeValueAsBytes(request)) }
    /**
     * Any status but 200 counts as a refusal, and its text is then read from the error stream
     * instead.
     */
    val ok = connection.responseCode == 200
    (ok to (if (ok) connection.inputStream else connection.errorStream).use { it.readBytes().decodeToString() })
} catch (e: ConnectException) {
    // Only a refused connection becomes NO_APP; other I/O failures propagate out of sendCommand to
    // main.
    false to NO_APP
}

/**
 * The app: the one object graph over the data home [home], and the commands it answers. A hunt's
 * agent is [agentCommand] (the setting `FIND_BUGS_AGENT`); without one, `start` prints the prompt.
 */
class FindBugsApp(private val home: Path, private val agentCommand: String? = System.getenv("FIND_BUGS_AGENT")) {
    /**
     * The SupervisorJob keeps one failed child coroutine from cancelling the scope and with it
     * every other job the app launched.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val runs = RunStore(home)
    private val requirements = RequirementStore(home)
    private val issues = IssueStore(home, runs, requirements)
    private val client = RunClient(home, scope)
    private val browsers = BrowserDriverResolver(home.resolve("cache"), seleniumHome())
    private val maestroTool = MaestroTool(home.resolve("tools"))
    private val notifier = Notifier.default()
    private val signInFiles = SignInFiles(home)
    /**
     * One dispatcher holds the Maestro, Playwright and project engines, and every engine writes
     * its run folders under `runs` in the data home.
     */
    private val tests = TestDispatcher(
        MaestroRunner(client, MaestroArtifacts(home.resolve("runs"), client, maestroTool), runs, AppInstallChecker()),
        notifier,
        PlaywrightChecks(home.resolve("runs"), runs, browsers, Path.of("node_modules", ".bin", "playwright"), ServerProbe(PortProcessFinder(), client), signInFiles::keptState),
        ProjectEngine(client, runs, home),
    )
    private val coordinator = CheckCoordinator(tests, runs, issues, client, signInHost = signInFiles, scope = scope, huntStore = HuntStore(home), factStore = FactStore(home, runs))
    /**
     * Built after the coordinator because it needs the coordinator's sign-in manager.
     */
    private val signIns = SignInWindows(coordinator.signInManager!!, browsers, scope)
    private val runners = RunnerResolver(client)
    private val setup = SetupService(browsers, maestroTool, notifier)
    private val plugins = PluginExporter(home.resolve("plugin"))

    /**
     * Starts the app: ends what a closed app left running, prints every event on the console, and
     * answers commands on 127.0.0.1:[port] (a free port when 0). Returns the port, also written to
     * `app.port` in the data home.
     */
    fun serve(port: Int): Int {
        // Completed once the collector below has subscribed to the coordinator's shared events.
        val listening = java.util.concurrent.CompletableFuture<Unit>()
        // Each event reaches the sign-in windows first and is then printed as one console line.
        scope.launch { coordinator.sharedEvents.onSubscription { listening.complete(Unit) }.collect { signIns.onEvent(it); println(describe(it)) } }
        // Waiting here makes sure the collector is listening before reportInterruptedRuns, so the
        // events it raises for runs a closed app left behind reach the console and the sign-in
        // windows.
        listening.get()
        coordinator.reportInterruptedRuns()
        // Binding to the loopback address keeps the port closed to other machines; a backlog of 0
        // asks for the system's default.
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
        // A cached pool gives each request its own thread, so a long `test` command held in
        // runBlocking does not hold up other commands.
        server.executor = Executors.newCachedThreadPool()
        server.createContext("/command") { exchange -> answer(exchange) }
        server.start()
        // The port file is written only after the server has started, so a client that reads it
        // finds a server listening.
        Files.createDirectories(home)
        Files.writeString(home.resolve("app.port"), server.address.port.toString())
        return server.address.port
    }

    private fun answer(exchange: HttpExchange) {
        // CheckException and InstallFailure carry their own status; IllegalArgumentException means
        // a bad command (400) and IllegalStateException a conflict with the app's state (409).
        val (status, text) = try {
            val request = Json.mapper.readValue(exchange.requestBody.readBytes(), CommandRequest::class.java)
            // runBlocking ties up this server thread until the suspending command ends.
            200 to runBlocking { execute(request) }
        } catch (e: CheckException) {
            e.code to e.message
        } catch (e: InstallFailure) {
            e.code to e.message
        } catch (e: JacksonException) {
            // Raised both for a malformed request and for a bad JSON body read by a command.
            400 to "The JSON is not right: ${e.originalMessage}. `find-bugs guide commands` shows what each command reads."
        } catch (e: IllegalArgumentException) {
            400 to (e.message ?: "The command is not right. `find-bugs guide commands` lists the commands.")
        } catch (e: IllegalStateException) {
            409 to (e.message ?: "That cannot be done now.")
        } catch (e: Exception) {
            // NotImplementedError is an Error rather than an Exception, so this broader catch does
            // not swallow it and the 501 case below is still reached.
            500 to "The command failed: ${e.message ?: e.javaClass.simpleName}"
        } catch (e: NotImplementedError) {
            501 to "This command does not work yet: ${e.message}"
        }
        // The header gives the length in bytes, not characters: `é` is one character but two bytes
        // in UTF-8.
        val bytes = text.toByteArray()
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    /** Runs one command and returns what it prints. Throws [CheckException] or [IllegalArgumentException] to refuse it. */
    suspend fun execute(request: CommandRequest): String {
        val name = request.args.firstOrNull() ?: throw CheckException(400, "Name a command, for example `${request.tool} guide`.")
        val cwd = Path.of(request.cwd)
        // Everything after the command name is split into folder, plain words and options before
        // any command runs.
        val a = Arguments(cwd, request.args.drop(1), request.stdin)
        val dir = a.dir
        return when (name) {
            "guide" -> if (a.words.isEmpty()) FindBugsGuide.renderGuide(request.tool) else FindBugsGuide.getPage(a.words[0], request.tool)
            "knowledge" -> Json.write(coordinator.knownFacts(dir))
            "learn" -> Json.write(coordinator.refreshKnowledge(dir, a.bodyList("facts", Fact::class.java), "agent"))
            "forget" -> if (coordinator.forgetKnowledge(dir, a.word(0, "the key of the fact"))) "Forgotten." else
                throw CheckException(404, "No fact has the key `${a.words[0]}`. `${request.tool} knowledge .` lists them.")
            "changes" -> Json.write(ReviewChanges.load(dir, a.words.getOrNull(0), a.words.getOrNull(1)))
            "requirements" -> Json.write(if (a.words.firstOrNull() != "add") requirements.requirements(dir)
                else requirements.add(dir, a.words.drop(1).filter { it != "-" }.joinToString(" ").ifBlank { a.word(1, "the requirement's title") },
                    a.option("file")?.let(a::inFolder), a.stdin.takeIf { "-" in a.words }))
            "plan" -> Json.write(coordinator.planChecks(dir, a.bodyList("checks", Check::class.java))?.lines)
            "skip" -> Json.write(coordinator.skipCheck(dir, a.words.getOrNull(0), a.words.drop(1).joinToString(" ").ifBlank { null }).lines)
            "test", "run" -> {
                // Several `--check` values arrive joined by commas, and requireCheckLines runs
                // before anything starts.
                val checks = a.option("check")
                coordinator.requireCheckLines(dir, checks)
                // `test` names project files, `run -` sends a draft on standard input, and any
                // other `run` names a saved spec or flow.
                val ref = when {
                    name == "test" -> TestRef.Project(a.words.ifEmpty { throw CheckException(400, "Name the test files: `${request.tool} test . <files…> --check <id>`.") }.map(a::inFolder))
                    // A draft with no standard input becomes an empty string rather than a refusal
                    // here.
                    a.words.firstOrNull() == "-" -> TestRef.Draft(a.stdin ?: "")
                    else -> TestRef.Saved(a.inFolder(a.word(0, "the spec or flow")))
                }
                // last() suspends until the run's event stream completes; the evidence of the
                // final event is printed when there is some, otherwise the event itself.
                val last = coordinator.streamChecks(dir, ref, a.option("device"), null, checks, "agent").last()
                Json.write(last.evidence ?: last)
            }
            "result" -> Json.write(coordinator.awaitResult(a.word(0, "the run id"), kotlin.time.Duration.ZERO)?.let { it.evidence ?: it }
                ?: throw CheckException(404, "No run has the id `${a.words[0]}`. Cite the `id` a `run` or `test` printed."))
            "hunt" -> Json.write(coordinator.loadLatestHunt(dir)?.lines ?: throw CheckException(404, "This folder has no hunt yet. Plan one with `${request.tool} plan . -`."))
            "hunts" -> Json.write(coordinator.loadSummaries(dir))
            "start" -> coordinator.beginHunt(dir, a.words.joinToString(" ").ifBlank { null }, a.option("base"), a.option("head"), a.option("engine"),
                a.option("lenses-off")?.split(',').orEmpty(), a.option("skill")?.split(',').orEmpty().map(cwd::resolve),
                a.option("requirement")?.split(',').orEmpty(), requirements, plugins, request.tool, agentCommand)
            "continue" -> coordinator.continueHunt(dir, a.words.joinToString(" ").ifBlank { null }, request.tool, agentCommand)
            "prompt" -> when (a.word(0, "the prompt: knowledge, rewrite <test> [run id] or engine <id>")) {
                "knowledge" -> coordinator.knownFacts(dir).size.let { keys ->
                    if (a.option("tools") != null) PromptBuilder.knowledgeFbPrompt(keys > 0, keys, true) else PromptBuilder.knowledgePrompt(request.tool, keys > 0, keys, true)
                }
                "rewrite" -> a.inFolder(a.word(1, "the test")).let { test ->
                    if (a.option("tools") != null) PromptBuilder.rewriteTestFbPrompt(test, a.words.getOrNull(2), true)
                    else PromptBuilder.rewriteTestPrompt(request.tool, test, a.words.getOrNull(2), true)
                }
                "engine" -> PromptBuilder.engineChangePrompt(request.tool, WebEngine.fromId(a.word(1, "the engine: playwright or maestro")))
                else -> throw CheckException(400, "There is no prompt `${a.words[0]}`: give knowledge, rewrite <test> [run id] or engine <id>.")
            }
            "plugin" -> {
                // Skill paths resolve against the working folder, not the named folder.
                val own = a.option("skill")?.split(',').orEmpty().map { OwnSkill.loadSkill(cwd.resolve(it)) }
                // An export that returns null is dropped, so the list may hold zero, one or two
                // paths.
                Json.write(listOfNotNull(plugins.exportPlugin(request.tool), plugins.exportOwnSkills(own)).map(Path::toString))
            }
            "issue" -> Json.write(coordinator.reportIssue(dir, a.body(IssueReport::class.java)))
            "issues" -> Json.write(coordinator.listBugIssues(dir))
            "dismiss" -> { coordinator.dismiss(dir, a.word(0, "the issue id")); "Dismissed." }
            "applied" -> Json.write(coordinator.attachFix(dir, a.word(0, "the issue id"), a.words.drop(1))
                ?: throw CheckException(404, "No issue has the id `${a.words[0]}`. `${request.tool} issues .` lists them."))
            "flows" -> Json.write(coordinator.listTestFlows(dir))
            "runners" -> Json.write(runners.loadRunners(dir))
            "runner" -> Json.write(if (a.words.firstOrNull() == "-") coordinator.createRunner(dir, a.body(RunnerDraft::class.java))
                else coordinator.ensureRunning(dir, a.word(0, "the runner's name")))
            "answer" -> {
                // Only the exact words `yes` and `no` are accepted.
                val yes = when (a.word(1, "yes or no")) { "yes" -> true; "no" -> false; else -> throw CheckException(400, "Answer `yes` or `no`.") }
                // A sign-in question is tried first; because `||` short-circuits, an id answered
                // as a sign-in is never passed to completeProposal.
                if (signIns.answer(a.words[0], yes) || coordinator.completeProposal(a.words[0], yes)) "Answered."
                else throw CheckException(404, "No question has the id `${a.words[0]}`. It may have been answered already.")
            }
            "cancel" -> if (coordinator.cancelCheck(a.word(0, "the run id"))) "Cancelled." else throw CheckException(404, "No run `${a.words[0]}` is going.")
            "origins" -> Json.write(LocalApps.find(root = dir))
            "sign-in" -> Json.write(signIns.signInByHand(dir, a.word(0, "the sign-in's name"), a.word(1, "the address of the app's sign-in page")))
            "devices" -> Json.write(DeviceLister.listDevices())
            "setup" -> Json.write(if (a.words.firstOrNull() == "install") setup.install(a.word(1, "what to install")) else setup.checkNeeds())
            else -> throw CheckException(400, "There is no command `$name`. `${request.tool} guide commands` lists the commands.")
        }
    }

    /** The command's words after its name: the folder first when one is named, options, and the body. */
    private class Arguments(private val cwd: Path, args: List<String>, val stdin: String?) {
        /**
         * The named folder, or the working folder when the first word is not an existing folder.
         */
        val dir: Path
        val words: List<String>
        /**
         * Each option maps to every value that followed it, in order; a repeated option adds to
         * the same list.
         */
        private val options = mutableMapOf<String, MutableList<String>>()

        init {
            // Only a first word that does not start with `--` and resolves to an existing
            // directory becomes the folder: in `find-bugs plan src -`, `src` is the folder only if
            // it exists, and otherwise it is kept as a plain word.
            val first = args.firstOrNull()?.takeUnless { it.startsWith("--") }?.let { cwd.resolve(it).normalize() }
            val named = first != null && Files.isDirectory(first)
            dir = if (named) first else cwd
            val plain = mutableListOf<String>()
            var option: String? = null
            // After an option every later word belongs to it, so plain words must come before
            // options: `. a.ts --check c1 c2` gives words [a.ts] and check `c1,c2`.
            for (arg in if (named) args.drop(1) else args) {
                // A flag given without values still gets an empty list, so option returns an empty
                // string rather than null, which is how `--tools` is detected.
                if (arg.startsWith("--")) option = arg.removePrefix("--").also { options.getOrPut(it) { mutableListOf() } }
                else if (option != null) options.getValue(option) += arg else plain += arg
            }
            words = plain
        }

        /** The values given after `--name`, joined with commas; null when it was not given. */
        fun option(name: String): String? = options[name]?.joinToString(",")

        /**
         * Refuses with 400 when the command was given fewer words than it needs.
         */
        fun word(index: Int, what: String): String =
            words.getOrNull(index) ?: throw CheckException(400, "Give $what. `find-bugs guide commands` shows each command's words.")

        /** A path as given, relative to the folder. */
        fun inFolder(path: String): String = dir.relativize(cwd.resolve(path).toAbsolutePath().normalize()).toString()

        /** The JSON body: standard input for `-`, else the file named last. */
        fun text(): String {
            // With no words the body comes from standard input, as with `-`.
            val source = words.lastOrNull() ?: "-"
            // A file that cannot be read counts the same as blank input and is refused below.
            val text = if (source == "-") stdin else runCatching { Files.readString(cwd.resolve(source)) }.getOrNull()
            return text?.takeIf { it.isNotBlank() } ?: throw CheckException(400, "This command reads JSON: send it on standard input after `-`, or name a file.")
        }

        /**
         * Malformed JSON throws a JacksonException, which answer turns into a 400.
         */
        fun <T> body(type: Class<T>): T = Json.mapper.readValue(text(), type)

        fun <T> bodyList(field: String, type: Class<T>): List<T> {
            // A missing field gives a missing node, which is not an array, so `{}` is refused the
            // same as a field that is not a list.
            val list = Json.mapper.readTree(text()).path(field)
            if (!list.isArray) throw CheckException(400, "Send a JSON object with a list `$field`: `{\"$field\": [...]}`.")
            return Json.mapper.readerForListOf(type).readValue(list)
        }
    }

    /**
     * Shared helpers that need no state of the app.
     */
    private companion object {
        /** The `selenium` folder beside the app's jar, where the build puts Selenium Manager. */
        fun seleniumHome(): Path = runCatching {
            // The class's code source is the jar or classes folder it was loaded from; if finding
            // it throws, the fallback is `target/selenium` relative to the working folder.
            Path.of(FindBugsApp::class.java.protectionDomain.codeSource.location.toURI()).parent.resolve("selenium")
        }.getOrDefault(Path.of("target", "selenium"))

        /** One plain line for the console. */
        fun describe(e: CheckEvent): String = when (e.type) {
            // The device is added after the platform, with a space, only when there is one.
            CheckEvent.RUN -> "Run ${e.run} started: ${e.flow} (${e.platform}${e.device?.let { " $it" } ?: ""})."
            // Only the last line of the trimmed output is shown, so a multi-line chunk takes a
            // single console line.
            CheckEvent.OUTPUT -> "Run ${e.run}: ${e.text?.trim()?.lines()?.lastOrNull().orEmpty()}"
            CheckEvent.SCREEN -> "Run ${e.run}: picture ${e.frame} at ${e.picture}."
            CheckEvent.STEPS -> "Run ${e.run}: ${e.steps.size} steps."
            CheckEvent.RESULT -> "Run ${e.run} ${e.status}: ${e.flow}${e.error?.let { ". $it" } ?: ""}"
            CheckEvent.STOPPED -> "Run ${e.run} stopped."
            CheckEvent.RUNNING -> "Run ${e.run} is still running."
            CheckEvent.ISSUE -> "Issue ${e.issue?.id}: ${e.issue?.title}"
            CheckEvent.DISMISSED -> "Issue ${e.id} dismissed."
            // A PROPOSAL event is expected to carry its proposal; without one this throws inside
            // the collector.
            CheckEvent.PROPOSAL -> e.proposal!!.let { p ->
                "Question ${p.id}: may the app start `${p.runner.name}` (`${p.runner.command}`)? " +
                    "Answer with `find-bugs answer ${p.id} yes` or `find-bugs answer ${p.id} no`."
            }
            // A SIGN_IN event likewise is expected to carry its sign-in.
            CheckEvent.SIGN_IN -> e.signIn!!.let { s ->
                "Question ${s.id}: sign in by hand as `${s.name}` at ${s.url}. " +
                    "Once signed in, answer `find-bugs answer ${s.id} yes`; `find-bugs answer ${s.id} no` declines."
            }
            CheckEvent.ANSWERED -> "Question ${e.id} answered."
            // A missing hunt shows 0 lines and 0 planned, and `ended` appears only when the hunt
            // has an end.
            CheckEvent.HUNT -> "Hunt ${e.hunt?.id}: ${e.hunt?.lines?.size ?: 0} lines, ${e.hunt?.left ?: 0} still planned${if (e.hunt?.end != null) ", ended" else ""}."
            CheckEvent.KNOWLEDGE -> "What the agent knows has changed."
            else -> "${e.type}: ${e.run ?: e.id ?: ""}"
        }
    }
}
