package app.runner

import java.nio.file.Path

/**
 * Where the sign-ins kept by hand are written. Every call blocks: call it off the main thread.
 */
interface SignInHost {
    /**
     * A new file to write a sign-in window's state to before it is kept. Let go of it with
     * [releaseCheckerSignIn].
     */
    fun managedDirectory(): Path

    /** Deletes the file [path] that [managedDirectory] gave. */
    fun releaseCheckerSignIn(path: Path)

    /**
     * Saves the sign-in state in [state] for the folder [label] under [tag] (`by-hand:<name>`)
     * and returns the file it is kept in.
     */
    fun saveCheckerSignIn(label: String, tag: String, state: Path): Path
}
