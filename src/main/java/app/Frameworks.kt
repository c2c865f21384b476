package app

import com.altatix.client.Json
import com.altatix.runner.toolchain.TestCommand
import com.altatix.unittests.report.CaseStatus
import com.altatix.unittests.report.TestCase
import com.altatix.unittests.report.TestResults
import com.altatix.unittests.report.TestRun
import com.altatix.unittests.report.TestTally
import java.nio.file.Files
import java.nio.file.Path
import javax.xml.parsers.DocumentBuilderFactory
import org.w3c.dom.Element
import org.xml.sax.helpers.DefaultHandler

/** Knows which test framework a command runs, so its results can be read. */
class Frameworks {
    /** The framework [command] runs, or null when none is known. */
    fun forCommand(command: TestCommand): Framework? = when (command.toolchain) {
        "gradle" -> Reported("JUnit (Gradle)", true, { "; s=$?; cp build/test-results/test/*.xml ${quote(it)}/ 2>/dev/null; exit \$s" })
        "maven" -> Reported("JUnit (Maven)", true, { "; s=$?; cp target/surefire-reports/TEST-*.xml ${quote(it)}/ 2>/dev/null; exit \$s" })
        "node" -> when {
            command.command.startsWith("npx vitest") ->
                Reported("Vitest", false, { " --reporter=default --reporter=junit --outputFile.junit=${quote(it.resolve("junit.xml"))}" })
            command.command.startsWith("npx jest") -> Reported("Jest", false, { " --json --outputFile=${quote(it.resolve("jest.json"))}" }, ::readJest)
            else -> null
        }
        "python" -> Reported("pytest", false, { " --junitxml=${quote(it.resolve("junit.xml"))}" })
        "go" -> Reported("go test", true, { "" }, ::readGo)
        "cargo" -> Reported("cargo test", true, { "" }, ::readCargo)
        "swift" -> Reported("XCTest", true, { " --xunit-output ${quote(it.resolve("xunit.xml"))}" })
        // Deno type-checks the files before any test runs.
        "deno" -> Reported("Deno", true, { " --junit-path=${quote(it.resolve("junit.xml"))}" })
        else -> null
    }

    /** A framework whose command gets [suffix] to write its reports, read by [read] (JUnit XML unless said). */
    private class Reported(
        override val label: String,
        private val builds: Boolean,
        private val suffix: (Path) -> String,
        private val read: (TestRun) -> TestResults? = ::readJUnit,
    ) : Framework {
        override fun withReports(command: TestCommand, reports: Path) = command.copy(command = command.command + suffix(reports))
        override fun readResults(run: TestRun) = read(run)
        override fun buildsFirst() = builds
    }

    companion object {
        /** The frameworks the app reads: JUnit, Vitest, Jest, pytest, go test, cargo test, XCTest and Deno. */
        fun standard(): Frameworks = Frameworks()

        private val GO_CASE = Regex("""^\s*--- (PASS|FAIL|SKIP): (\S+)""")
        private val CARGO_CASE = Regex("""^test (\S+) \.\.\. (ok|FAILED|ignored)""")

        private fun quote(path: Path) = "'" + path.toString().replace("'", "'\\''") + "'"

        private fun results(cases: List<TestCase>, files: List<String>) = TestResults(cases, files, TestTally(
            cases.count { it.status == CaseStatus.PASSED }, cases.count { it.status == CaseStatus.FAILED }, cases.count { it.status == CaseStatus.SKIPPED }))

        /** The named file a report means by [name] (a path, or a class or module name); null when none fits. */
        private fun fileOf(run: TestRun, name: String): String? = name.takeIf { it.isNotEmpty() }?.let { n ->
            run.command.files.firstOrNull { it == n || n.endsWith("/$it") || it.endsWith("/$n") }
                ?: run.command.files.firstOrNull { it.substringAfterLast('/').substringBefore('.') in n.split('.') }
        }

        /** Every JUnit XML report in the run's reports folder; null when there is none that reads. */
        private fun readJUnit(run: TestRun): TestResults? {
            val reports = Files.list(run.reports).use { all -> all.filter { it.toString().endsWith(".xml") }.sorted().toList() }
            val factory = DocumentBuilderFactory.newInstance()
            // Rejecting any DOCTYPE shuts out external entities and entity expansion.
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true)
            val read = reports.mapNotNull { file ->
                runCatching { factory.newDocumentBuilder().apply { setErrorHandler(DefaultHandler()) }.parse(file.toFile()) }.getOrNull()
            }
            if (read.isEmpty()) return null
            val cases = read.flatMap { document ->
                val nodes = document.getElementsByTagName("testcase")
                (0 until nodes.length).map { index ->
                    val case = nodes.item(index) as Element
                    fun child(tag: String) = case.getElementsByTagName(tag).item(0) as Element?
                    val suite = case.getAttribute("classname").ifEmpty { (case.parentNode as? Element)?.getAttribute("name").orEmpty() }
                    val failure = child("failure") ?: child("error")
                    TestCase(
                        suite = suite,
                        name = case.getAttribute("name"),
                        file = fileOf(run, case.getAttribute("file")) ?: case.getAttribute("file").ifEmpty { null } ?: fileOf(run, suite),
                        status = when {
                            failure != null -> CaseStatus.FAILED
                            child("skipped") != null -> CaseStatus.SKIPPED
                            else -> CaseStatus.PASSED
                        },
                        message = failure?.let { f -> f.getAttribute("message").ifEmpty { f.textContent.trim().lineSequence().first() }.ifEmpty { null } },
                    )
                }
            }
            return results(cases, reports.map { it.toString() })
        }

        /** Jest's own JSON report. */
        private fun readJest(run: TestRun): TestResults? {
            val file = run.reports.resolve("jest.json")
            if (!Files.exists(file)) return null
            val cases = Json.mapper.readTree(Files.readString(file)).path("testResults").values().flatMap { suite ->
                suite.path("assertionResults").values().map { case ->
                    TestCase(
                        suite = case.path("ancestorTitles").joinToString(" > ") { it.asString() },
                        name = case.path("title").asString(""),
                        file = fileOf(run, suite.path("name").asString("")),
                        status = when (case.path("status").asString("")) {
                            "passed" -> CaseStatus.PASSED
                            "failed" -> CaseStatus.FAILED
                            else -> CaseStatus.SKIPPED
                        },
                        // The message without its stack.
                        message = case.path("failureMessages").path(0).asString("").substringBefore("\n    at ").trim().ifEmpty { null },
                    )
                }
            }
            return results(cases, listOf(file.toString()))
        }

        /** `go test -v` console lines; null when the build failed. */
        private fun readGo(run: TestRun): TestResults? {
            val lines = run.output.lines()
            val cases = lines.withIndex().mapNotNull { (index, line) ->
                GO_CASE.find(line)?.destructured?.let { (status, name) ->
                    // With -v, what a failing test logged comes between its `=== RUN` line and its result.
                    val from = lines.subList(0, index).indexOfLast { it.trim() == "=== RUN   $name" }
                    TestCase(
                        name = name,
                        status = when (status) { "PASS" -> CaseStatus.PASSED; "FAIL" -> CaseStatus.FAILED; else -> CaseStatus.SKIPPED },
                        message = if (status == "FAIL" && from >= 0) lines.subList(from + 1, index).firstOrNull { it.startsWith("    ") }?.trim() else null,
                    )
                }
            }
            if (cases.isEmpty() && ("[build failed]" in run.output || "[setup failed]" in run.output)) return null
            return results(cases, emptyList())
        }

        /** `cargo test` console lines; null when no test binary ran. */
        private fun readCargo(run: TestRun): TestResults? {
            if (!Regex("""running \d+ tests?""").containsMatchIn(run.output)) return null
            val cases = run.output.lines().mapNotNull { CARGO_CASE.find(it)?.destructured }.map { (path, status) ->
                TestCase(
                    suite = path.substringBeforeLast("::", ""),
                    name = path.substringAfterLast("::"),
                    status = when (status) { "ok" -> CaseStatus.PASSED; "FAILED" -> CaseStatus.FAILED; else -> CaseStatus.SKIPPED },
                    // The panic that cargo prints under `---- <test> stdout ----`.
                    message = if (status != "FAILED") null else run.output.substringAfter("---- $path stdout ----\n", "").lineSequence()
                        .takeWhile { it.isNotBlank() }.filterNot { it.startsWith("note:") }.joinToString(" ").ifEmpty { null },
                )
            }
            return results(cases, emptyList())
        }
    }
}

/** One test framework: how its command writes reports, and how its results are read. */
interface Framework {
    /** Its name, as a run's evidence shows it. */
    val label: String

    /** [command], changed to write its reports into [reports]. */
    fun withReports(command: TestCommand, reports: Path): TestCommand

    /** The cases of [run], or null when nothing could be read. */
    fun readResults(run: TestRun): TestResults?

    /** Whether its command builds the code before any test runs, so a build failure runs no test. */
    fun buildsFirst(): Boolean
}
