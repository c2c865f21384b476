package app

import com.altatix.runner.toolchain.TestCommand

/** Knows how each build tool of a project runs the tests in given files. */
class Toolchains {
    /**
     * The commands that run [files] of [scope], one for each build tool and folder that runs some
     * of them. Files no build tool runs are left out, so the list is empty when none fits.
     */
    fun commandsFor(scope: ProjectScope, files: List<String>): List<TestCommand> = TODO("issue 5: toolchains")

    companion object {
        /** The build tools the app knows: Gradle, Maven, Vitest, Jest, pytest, go, cargo, Swift and Deno. */
        fun standard(): Toolchains = Toolchains()
    }
}
