/*
 * Checks ProjectFingerprint.fingerprint for a draft, a saved file and a project of several files.
 * The content decides the hash, paths are normalized and must be files inside the root, and any
 * path that is missing, outside the root or not a file gives null.
 */
package app.runner

import com.altatix.findbugs.engine.TestRef
import java.nio.file.Files
import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotEquals
import kotlin.test.assertNull
import org.junit.jupiter.api.io.TempDir

class ProjectFingerprintTest {
    @TempDir
    lateinit var temp: Path

    @Test
    fun `a draft and a saved file hash their content, and a file missing or outside the folder gives null`() {
        val root = Files.createDirectories(temp.resolve("root"))
        Files.writeString(root.resolve("a.yaml"), "abc")
        Files.writeString(temp.resolve("out.yaml"), "abc")
        // The expected hex digest for the content abc; the draft text and a saved file with the
        // same bytes must both give it.
        val abc = "ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad"
        assertEquals(abc, ProjectFingerprint.fingerprint(root, TestRef.Draft("abc")))
        // The leading blank and ./ are removed before the file is read.
        assertEquals(abc, ProjectFingerprint.fingerprint(root, TestRef.Saved(" ./a.yaml")))
        assertNull(ProjectFingerprint.fingerprint(root, TestRef.Saved("../out.yaml")))
        assertNull(ProjectFingerprint.fingerprint(root, TestRef.Saved("b.yaml")))
        // root is a directory, not a file, so it gives null.
        assertNull(ProjectFingerprint.fingerprint(temp, TestRef.Saved("root")))
    }

    @Test
    fun `a project hashes its sorted names and contents, and one unreadable file gives null`() {
        Files.writeString(temp.resolve("a.ts"), "1")
        Files.writeString(temp.resolve("b.ts"), "2")
        val both = ProjectFingerprint.fingerprint(temp, TestRef.Project(listOf("a.ts", "b.ts")))
        // The order and ./ make no difference, because the names are sorted and normalized before
        // hashing.
        assertEquals(both, ProjectFingerprint.fingerprint(temp, TestRef.Project(listOf("./b.ts", "a.ts"))))
        Files.writeString(temp.resolve("c.ts"), "1")
        // c.ts has the same content as a.ts, but the hash still changes, so file names count as
        // well as content.
        assertNotEquals(both, ProjectFingerprint.fingerprint(temp, TestRef.Project(listOf("c.ts", "b.ts"))))
        Files.writeString(temp.resolve("b.ts"), "3")
        assertNotEquals(both, ProjectFingerprint.fingerprint(temp, TestRef.Project(listOf("a.ts", "b.ts"))))
        // One missing file voids the whole fingerprint.
        assertNull(ProjectFingerprint.fingerprint(temp, TestRef.Project(listOf("a.ts", "gone.ts"))))
    }
}
