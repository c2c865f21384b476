package app.runner

import com.altatix.findbugs.suite.SpecHeader
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

/**
 * The sign-ins kept by hand, under [root]: `sessions/<hash(folder)>/<name>.json`, each the
 * storage state (cookies and local storage) of one person signed in to the folder's app. A
 * window's state waits in a private file of `sessions/` until it is kept or let go of.
 */
class SignInFiles(private val root: Path) : SignInHost {
    /** A new private file (only its owner may read it) for a window's state. */
    override fun managedDirectory(): Path = Files.createTempFile(Files.createDirectories(root.resolve("sessions")), "window-", ".json")

    override fun releaseCheckerSignIn(path: Path) {
        Files.deleteIfExists(path)
    }

    override fun saveCheckerSignIn(label: String, tag: String, state: Path): Path {
        val file = Files.createDirectories(folderDir(label)).resolve("${ByHandMarker.extractByHandLabel(tag)}.json")
        // The copy is written to a private file beside the kept one, then moved over it in one step.
        val tmp = Files.createTempFile(file.parent, "state-", ".json")
        try {
            Files.write(tmp, Files.readAllBytes(state))
            Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
        } finally {
            Files.deleteIfExists(tmp)
        }
        return file
    }

    /**
     * The kept state for a spec of the folder at [path] whose [header] asks for the sign-in
     * `by-hand:<name>`; null when it asks for none or nobody has kept that sign-in.
     */
    suspend fun keptState(path: Path, header: SpecHeader): Path? = runInterruptible(Dispatchers.IO) {
        header.session?.let(ByHandMarker::extractByHandLabel)?.takeIf(ByHandMarker::isValidLabel)
            ?.let { folderDir(canonicalPath(path)).resolve("$it.json") }
            ?.takeIf { Files.isRegularFile(it) }
    }

    private fun folderDir(label: String): Path = root.resolve("sessions").resolve(folderName(label))
}
