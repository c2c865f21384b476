package app

import com.altatix.runner.toolchain.TestCommand
import com.altatix.unittests.report.TestResults
import com.altatix.unittests.report.TestRun
import java.nio.file.Path

/** Knows which test framework a command runs, so its results can be read. */
class Frameworks {
    /** The framework [command] runs, or null when none is known. */
    fun forCommand(command: TestCommand): Framework? = TODO("issue 5: toolchains")

    companion object {
        /** The frameworks the app reads: JUnit, Vitest, Jest, pytest, go test, cargo test, XCTest and Deno. */
        fun standard(): Frameworks = Frameworks()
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
