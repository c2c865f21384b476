/*
 * Checks how ProjectDetector.detect names a project from an image name, a folder and an optional
 * boundary. The image wins when it names docker. Otherwise the walk goes up from the folder
 * looking for markers, where package.json beats build files.
 */
package app.runner

import java.nio.file.Files
import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import org.junit.jupiter.api.io.TempDir

class ProjectDetectorTest {
    @TempDir
    lateinit var temp: Path

    private fun write(dir: Path, name: String, text: String = "") =
        Files.writeString(Files.createDirectories(dir).resolve(name), text)

    @Test
    fun `an image naming docker wins, a package json beats build files and names its first framework`() {
        val dir = temp.resolve("app")
        write(dir, "pom.xml")
        assertEquals("maven", ProjectDetector.detect(null, dir, null))
        write(dir, "package.json", """{"dependencies":{"react":"1"},"devDependencies":{"next":"1"}}""")
        // react and next are both listed, and the answer is next; pom.xml is ignored once
        // package.json is there.
        assertEquals("next", ProjectDetector.detect("node:20", dir, null))
        // Docker Desktop contains docker with a capital D and still decides over the folder.
        assertEquals("docker", ProjectDetector.detect("Docker Desktop", dir, null))
        write(dir, "package.json", "{ not json")
        // A package.json that is not JSON still marks a node project.
        assertEquals("node", ProjectDetector.detect(null, dir, null))
        assertNull(ProjectDetector.detect(null, null, null))
    }

    @Test
    fun `the walk up stops after four folders, or at a boundary that holds the folder`() {
        write(temp, "go.mod")
        val deep = Files.createDirectories(temp.resolve("a/b/c/d"))
        // deep, c, b and a are the four folders walked; go.mod in temp would be the fifth.
        assertNull(ProjectDetector.detect(null, deep, null))
        assertEquals("go", ProjectDetector.detect(null, deep.parent, null))
        // With temp as the boundary, the walk reaches temp although it is five folders up.
        assertEquals("go", ProjectDetector.detect(null, deep, temp))
        // Boundary a stops the walk below temp, where go.mod is.
        assertNull(ProjectDetector.detect(null, deep.parent, temp.resolve("a")))
        // A boundary outside the walk is ignored, and the step limit applies.
        assertEquals("go", ProjectDetector.detect(null, deep.parent, temp.resolve("elsewhere")))
    }
}
