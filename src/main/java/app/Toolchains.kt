package app

import com.altatix.client.Json
import com.altatix.runner.toolchain.TestCommand
import java.nio.file.Files
import java.nio.file.Path

/** Knows how each build tool of a project runs the tests in given files. */
class Toolchains {
    /**
     * The commands that run [files] of [scope], one for each build tool and folder that runs some
     * of them. Files no build tool runs are left out, so the list is empty when none fits.
     */
    fun commandsFor(scope: ProjectScope, files: List<String>): List<TestCommand> {
        val root = scope.root.toAbsolutePath().normalize()
        // Each file goes to the nearest folder above it with a marker of a build that runs it.
        val groups = LinkedHashMap<Pair<Build, Path>, MutableList<String>>()
        for (file in files) {
            val builds = BUILDS.filter { it.accepts(file) }
            val found = above(root, root.resolve(file).normalize().parent)
                .firstNotNullOfOrNull { dir -> builds.firstOrNull { it.marks(dir) }?.let { it to dir } }
                // pytest runs from the folder's top when no marker says otherwise.
                ?: builds.firstOrNull { it.toolchain == "python" }?.let { it to root }
            found?.let { groups.getOrPut(it) { mutableListOf() } += file }
        }
        return groups.map { (key, named) ->
            val (build, dir) = key
            val cwd = root.relativize(dir).toString().ifEmpty { "." }
            val command = build.command(root, dir, named)
            TestCommand(command, cwd, build.toolchain, if (cwd == ".") command else "cd ${quote(cwd)} && $command", named)
        }
    }

    /** A build tool: which files it runs, which folder it runs them from, and the command. */
    private class Build(
        val toolchain: String,
        val accepts: (String) -> Boolean,
        val marks: (Path) -> Boolean,
        val command: (root: Path, dir: Path, files: List<String>) -> String,
    )

    companion object {
        /** The build tools the app knows: Gradle, Maven, Vitest, Jest, pytest, go, cargo, Swift and Deno. */
        fun standard(): Toolchains = Toolchains()

        private val JVM = Regex("""\.(java|kt|groovy|scala)$""")
        private val NODE = Regex("""\.[cm]?[jt]sx?$""")
        private val PACKAGE = Regex("""^\s*package\s+([\w.]+)""")
        private val SWIFT_TARGET = Regex("""(?:^|/)Tests/([^/]+)/""")
        private val SAFE = Regex("""[\w./@%+=:,-]+""")

        private val BUILDS = listOf(
            Build("gradle", { JVM.containsMatchIn(it) }, { has(it, "build.gradle", "build.gradle.kts", "settings.gradle", "settings.gradle.kts") }) { root, dir, files ->
                // Tasks are named by the module's path from the settings folder, so no other module runs.
                val settings = above(root, dir).firstOrNull { has(it, "settings.gradle", "settings.gradle.kts") } ?: dir
                val module = settings.relativize(dir).toString().split('/').filter { it.isNotEmpty() }.joinToString("") { ":$it" }
                "${nearest(root, dir, "gradlew") ?: "gradle"} $module:cleanTest $module:test " +
                    files.joinToString(" ") { "--tests '${className(root.resolve(it))}'" }
            },
            Build("maven", { JVM.containsMatchIn(it) }, { has(it, "pom.xml") }) { root, dir, files ->
                "${nearest(root, dir, "mvnw") ?: "mvn"} test -Dtest=${files.joinToString(",") { stem(it) }} -Dsurefire.failIfNoSpecifiedTests=false"
            },
            Build("node", { NODE.containsMatchIn(it) }, { depends(it, "vitest") }) { root, dir, files ->
                "npx vitest run ${paths(root, dir, files)}"
            },
            Build("node", { NODE.containsMatchIn(it) }, { depends(it, "jest") }) { root, dir, files ->
                "npx jest --ci --runTestsByPath ${paths(root, dir, files)}"
            },
            Build("deno", { it.endsWith("_test.ts") || it.endsWith(".test.ts") }, { has(it, "deno.json", "deno.jsonc") }) { root, dir, files ->
                "deno test -A ${paths(root, dir, files)}"
            },
            Build("python", { it.substringAfterLast('/').let { n -> n.endsWith(".py") && (n.startsWith("test_") || n.endsWith("_test.py")) } },
                { has(it, "pyproject.toml", "pytest.ini", "setup.cfg", "tox.ini", "conftest.py", "requirements.txt") }) { root, dir, files ->
                "${nearest(root, dir, ".venv/bin/python") ?: "python3"} -m pytest ${paths(root, dir, files)}"
            },
            Build("go", { it.endsWith("_test.go") }, { has(it, "go.mod") }) { root, dir, files ->
                "go test -v -count=1 " + files.map { dir.relativize(root.resolve(it).parent).toString() }.distinct()
                    .joinToString(" ") { if (it.isEmpty()) "." else quote("./$it") }
            },
            Build("cargo", { it.endsWith(".rs") }, { has(it, "Cargo.toml") }) { root, dir, files ->
                // Only files right inside `tests/` are test targets of their own; any other file runs every test.
                val targets = files.map { dir.relativize(root.resolve(it)).toString() }
                if (targets.all { Regex("""tests/[^/]+\.rs""").matches(it) }) "cargo test " + targets.joinToString(" ") { "--test ${quote(stem(it))}" }
                else "cargo test"
            },
            Build("swift", { it.endsWith(".swift") && SWIFT_TARGET.containsMatchIn(it) }, { has(it, "Package.swift") }) { root, dir, files ->
                "swift test --filter " + quote(files.mapNotNull { SWIFT_TARGET.find(dir.relativize(root.resolve(it)).toString())?.groupValues?.get(1) }.distinct().joinToString("|"))
            },
        )

        /** [dir] and the folders above it, up to [root]. */
        private fun above(root: Path, dir: Path?): Sequence<Path> = generateSequence(dir) { it.parent }.takeWhile { it.startsWith(root) }

        private fun has(dir: Path, vararg names: String) = names.any { Files.exists(dir.resolve(it)) }

        /** Whether the `package.json` in [dir] lists [name] among its dependencies. */
        private fun depends(dir: Path, name: String): Boolean = runCatching {
            val json = Json.mapper.readTree(Files.readString(dir.resolve("package.json")))
            json.path("dependencies").has(name) || json.path("devDependencies").has(name)
        }.getOrDefault(false)

        /** The nearest [name] at or above [dir], as a path from [dir] the shell runs; null when there is none. */
        private fun nearest(root: Path, dir: Path, name: String): String? =
            above(root, dir).firstOrNull { Files.exists(it.resolve(name)) }
                ?.let { dir.relativize(it.resolve(name)).toString().let { p -> if ('/' in p) p else "./$p" } }

        /** The test's class: its `package` line and the file's name. */
        private fun className(file: Path): String {
            val pkg = runCatching { Files.readAllLines(file) }.getOrDefault(emptyList())
                .firstNotNullOfOrNull { PACKAGE.find(it)?.groupValues?.get(1) }
            return listOfNotNull(pkg, stem(file.toString())).joinToString(".")
        }

        private fun stem(path: String) = path.substringAfterLast('/').substringBefore('.')

        private fun paths(root: Path, dir: Path, files: List<String>) =
            files.joinToString(" ") { quote(dir.relativize(root.resolve(it)).toString()) }

        private fun quote(text: String) = if (SAFE.matches(text)) text else "'" + text.replace("'", "'\\''") + "'"
    }
}
