/*
 * Checks the shell line Toolchains.standard() gives each test file across Gradle, Maven, vitest,
 * jest, pytest, Go, Cargo, Swift and Deno builds. The expected lines follow the order of files,
 * and notes/readme.md, which sits under no marker, gives no line.
 */
package app

import java.nio.file.Files
import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertEquals
import org.junit.jupiter.api.io.TempDir

/** Each build is found from the nearest marker above the test file, and runs it from there. */
class ToolchainsTest {
    @TempDir
    lateinit var root: Path

    @Test
    fun `commandsFor gives each build its command`() {
        // Most markers need no content; the two package.json files carry the dependency that picks
        // vitest or jest. ui/lib/package.json names no test tool, and the expected jest line still
        // runs from ui, one folder above it.
        val markers = mapOf(
            "settings.gradle" to "", "gradlew" to "", "app/build.gradle" to "", "svc/pom.xml" to "",
            "web/package.json" to """{"devDependencies":{"vitest":"1"}}""", "ui/package.json" to """{"dependencies":{"jest":"29"}}""",
            "ui/lib/package.json" to "{}", "py/pyproject.toml" to "", "gomod/go.mod" to "", "rs/Cargo.toml" to "",
            "sw/Package.swift" to "", "dn/deno.json" to "",
        )
        val files = listOf("app/src/test/kotlin/BTest.kt", "svc/src/test/java/CTest.java", "web/src/a.test.ts", "ui/lib/x.test.js",
            "py/tests/test_a.py", "gomod/pkg/x_test.go", "rs/tests/it.rs", "sw/Tests/CoreTests/ATests.swift", "dn/a_test.ts", "notes/readme.md")
        (markers + files.associateWith { if (it.endsWith(".kt")) "package a.b\n" else "" }).forEach { (path, text) ->
            Files.createDirectories(root.resolve(path).parent)
            Files.writeString(root.resolve(path), text)
        }
        // The Gradle line uses the wrapper at the root through ../gradlew with the project path
        // :app; Go names the package folder ./pkg, Cargo the test target it, and Swift the test
        // folder CoreTests.
        assertEquals(listOf(
            "cd app && ../gradlew :app:cleanTest :app:test --tests 'a.b.BTest'",
            "cd svc && mvn test -Dtest=CTest -Dsurefire.failIfNoSpecifiedTests=false",
            "cd web && npx vitest run src/a.test.ts",
            "cd ui && npx jest --ci --runTestsByPath lib/x.test.js",
            "cd py && python3 -m pytest tests/test_a.py",
            "cd gomod && go test -v -count=1 ./pkg",
            "cd rs && cargo test --test it",
            "cd sw && swift test --filter CoreTests",
            "cd dn && deno test -A a_test.ts",
        ), Toolchains.standard().commandsFor(ProjectScope(root, files), files).map { it.line })
    }
}
