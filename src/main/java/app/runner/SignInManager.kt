package app.runner

import com.altatix.findbugs.CheckEvent
import com.altatix.findbugs.signin.SignInKept
import com.altatix.findbugs.signin.SignInRequest
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withTimeoutOrNull
import java.net.URI
import java.nio.file.Path
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlin.time.Duration
import kotlin.time.Duration.Companion.minutes

/**
 * The flow that runs the sign-ins a check asks a person for.
 * It tracks the requests that wait for the person's answer and the
 * windows that are filed for keeping a sign-in.
 *
 * A request waits for one of three things: the person keeps a session
 * and we answer `true`, the person declines and we answer `false`, or
 * nobody answers it and the request times out with a '408'.
 */
class SignInManager(
    /**
     * This is where I reach for the folder in which a sign-in is saved,
     * the saving itself, and letting go of that folder afterwards.
     */
    private val host: SignInHost,

    /** This sends each step of the flow out to whoever is watching the check. */
    private val eventSink: suspend (CheckEvent) -> Unit,

    /**
     * This is how long I leave a sign-in request open before I give up on an
     * answer; it defaults to ten minutes.
     */
    private val timeout: Duration = 10.minutes,
) {
    /** This holds the sign-in requests that wait for the person's answer, keyed by id. */
    private val pendingSignIns = ConcurrentHashMap<String, PendingSignIn>()

    /**
     * This holds the windows filed for keeping a sign-in, keyed by page and
     * person. Without one of these I have nothing to read the login back
     * from when the person keeps it.
     */
    private val openWindows = ConcurrentHashMap<String, SignInWindow>()

    /** This gives the requests that are outstanding. */
    fun pendingRequests(): List<SignInRequest> = pendingSignIns.values.map { it.request }

    /**
     * This asks the person to sign in by hand as [name] at [url], an address
     * of the app on this machine, and returns the kept sign-in. I file the
     * request, report it to the watcher, and wait for the person to keep a
     * session or decline.
     *
     * @throws CheckException 400 if the address is not on this computer or the name is not valid.
     * @throws CheckException 403 if the person chooses not to sign in as this user.
     * @throws CheckException 408 if nobody signs in as this user in time.
     */
    suspend fun signInByHand(path: Path, name: String, url: String): SignInKept {
        // The name is checked before the address, so a bad name is reported even when the address
        // is bad too.
        val signName = checkSignInName(name)
        val localUrl = url.trim()
        if (!YamlLinkParser.isLocalUrl(localUrl)) {
            throw CheckException(
                400,
                "A sign-in by hand opens the app on this machine: give its address " +
                    "on localhost or 127.0.0.1, as `origins` or `runners` printed it.",
            )
        }
        // A random id lets a decline answer this request alone, even when several requests wait
        // for the same name.
        val request = SignInRequest(UUID.randomUUID().toString(), signName, localUrl)
        val deferred = CompletableDeferred<Boolean>()
        // runInterruptible lets a cancelled caller interrupt the blocking path lookup.
        val label = runInterruptible(Dispatchers.IO) { pageLabel(path) }
        pendingSignIns[request.id] = PendingSignIn(request, label, deferred)
        try {
            eventSink(CheckEvent(type = CheckEvent.SIGN_IN, signIn = request))
            // I wait for the person's answer. If I
            // do not hear back before the timeout I report '408'.
            val answer = withTimeoutOrNull(timeout) { deferred.await() }
            return when (answer) {
                // The tag is built the same way as the one keepSignIn returns for this name.
                true -> SignInKept(signName, ByHandMarker.toByHandTag(signName))
                false -> throw CheckException(
                    403,
                    "The person chose not to sign in as `$signName`. Say what you could " +
                        "not test without it.",
                )
                null -> throw CheckException(
                    408,
                    "Nobody signed in as `$signName`. Say that the sign-in is needed and " +
                        "what it stops you from testing.",
                )
            }
        } finally {
            // I drop the request and report it answered, whatever the outcome.
            pendingSignIns.remove(request.id)
            // This runs on every outcome, cancellation included. The request leaves
            // pendingRequests before the watcher hears it was answered.
            eventSink(CheckEvent(type = CheckEvent.ANSWERED, id = request.id))
        }
    }

    /**
     * This files [window] against the page at [path] and the person [name],
     * with [origin] as the app's address for that sign-in. Keeping the
     * sign-in later reads the login from this window.
     *
     * @throws CheckException 400 if the person is not a valid person.
     */
    suspend fun openWindow(path: Path, name: String, origin: String, window: ListingSource) {
        val signName = checkSignInName(name)
        val key = pageKeyOf(path, signName)
        // A later window for the same page and person replaces this one.
        openWindows[key] = SignInWindow(origin.trim(), window)
    }

    /**
     * This unfiles [window] from the page at [path] and the person [name].
     * This does nothing at all if no window is filed against that page and
     * that person, or if another window is filed in its place.
     */
    suspend fun closeWindow(path: Path, name: String, window: ListingSource) {
        // The name is trimmed but not checked here. A name that is not valid gives a key with
        // nothing filed, so nothing is removed.
        val key = pageKeyOf(path, name.trim())
        val current = openWindows[key]
        if (current != null && current.window === window) {
            // This two-argument remove only removes the entry while it still maps to current, so a
            // window filed in between is kept.
            openWindows.remove(key, current)
        }
    }

    /**
     * This saves the app's live sign-in from the window filed against the
     * page at [path] and the person [name]. I read the window's addresses,
     * pick the app's, write the window's state to the sign-in folder, grant
     * the filed origin and save it as that person's sign-in. The folder is
     * let go of afterwards, whatever happens. Any request waiting for this
     * page and person is then answered `true`.
     *
     * @throws CheckException 400 if the person is not a valid person.
     * @throws CheckException 409 if no browser is open to keep a sign-in from,
     *   the window closed, or the window is not at the app yet.
     */
    suspend fun keepSignIn(path: Path, name: String): SignInKept {
        val signName = checkSignInName(name)
        // This label, the one from pageLabel and the one from pagePathLabel are all the canonical
        // path. That is why a window filed through openWindow, and a request filed through
        // signInByHand, match this page.
        val label = runInterruptible(Dispatchers.IO) { keptLabel(path) }
        val window = openWindows[pageKey(label, signName)]
            ?: throw CheckException(
                409,
                "No browser is open to keep a sign-in from. Open the sign-in, sign in, then " +
                    "keep it."
            )
        // The folder is taken before the try, so a failure here leaves nothing to let go of.
        val home = runInterruptible(Dispatchers.IO) { homePath() }
        try {
            // Read the window's addresses, pick the app's and write the
            // window's state to the folder. An IllegalStateException here
            // means the window has closed.
            val origin = try {
                // The window's state is written only once an app address has been picked, so
                // nothing is written while the window is still off the app.
                window.window.listEntries().pickAppOrigin().also { window.window.writeFile(home) }
            } catch (failure: IllegalStateException) {
                throw CheckException(
                    409,
                    "The sign-in window closed before it was kept. Open the sign-in again, " +
                        "sign in, then keep it.",
                )
            }
            // The save sits inside the try so that the folder is let go of even when the save
            // fails. Waiting requests are answered only after the save succeeds.
            runInterruptible(Dispatchers.IO) { saveSession(home, origin, window, label, signName) }
        } finally {
            // This also runs when the 409 above is thrown.
            runInterruptible(Dispatchers.IO) { releaseWindow(home) }
        }
        // A kept sign-in answers the requests that wait for this page and person.
        pendingSignIns.values
            .filter { it.page == label && it.request.name == signName }
            .forEach { it.answer.complete(true) }
        return SignInKept(signName, ByHandMarker.toByHandTag(signName))
    }

    /**
     * This declines the sign-in request with the id [requestId].
     * This returns `true` if the request was waiting and is now answered `false`,
     * and `false` if no such request waits or it was already answered.
     */
    fun decline(requestId: String): Boolean {
        val pending = pendingSignIns[requestId] ?: return false
        // complete returns false when the answer is already set, for example when a keep answered
        // true just before. An earlier answer is never overwritten.
        return pending.answer.complete(false)
    }

    /**
     * This picks the app's address from the sign-in window's addresses: the
     * first local one whose path [PathRules.isSignInPath] does not match. It
     * fails with a '409' if no address is local or no local one passes.
     */
    private fun List<String>.pickAppOrigin(): String {
        val origins = filter { YamlLinkParser.isLocalUrl(it) }
        if (origins.isEmpty()) {
            // The host only makes the message clearer. Addresses that do not parse, or that have
            // no host, are skipped, and no note is added if none has one.
            val host = firstNotNullOfOrNull { runCatching { URI(it).host }.getOrNull() }
            val note = host?.let { " (it is at $it)" }.orEmpty()
            throw CheckException(
                409,
                "The sign-in window is not at your app yet$note. Finish signing in until " +
                    "the app shows, then keep it.",
            )
        }
        return origins.firstOrNull { app -> !PathRules.isSignInPath(app.rawPathOf()) }
            ?: throw CheckException(
                409,
                "The app still shows its sign-in page (${origins.first()}). " +
                    "Finish signing in, then keep it.",
            )
    }

    /**
     * This is a url's path, without the query and fragment. Falls back to '/'
     * if the path is empty or the link is not a valid address.
     */
    private fun String.rawPathOf(): String =
        runCatching { URI(this).rawPath }.getOrNull().orEmpty().ifEmpty { "/" }

    /**
     * This trims the name that identifies a sign-in and checks it.
     *
     * @throws CheckException with a '400' if [name] is not a valid sign-in name.
     */
    private fun checkSignInName(name: String): String {
        val signName = name.trim()
        if (!ByHandMarker.isValidLabel(signName)) {
            throw CheckException(
                400,
                "A sign-in's name is letters, digits, `-` and `_`, forty at most: `admin`, `member-2`.",
            )
        }
        return signName
    }

    /** This is the key for the page at [path] and the person [signName]. */
    private suspend fun pageKeyOf(path: Path, signName: String): String =
        runInterruptible(Dispatchers.IO) { pagePathLabel(path) }.let { pageKey(it, signName) }

    /** This is the key that joins a page and a person. */
    private fun pageKey(label: String, signName: String): String = "$label\n$signName"

    /** This is the name of the page at [path] for a sign-in request. */
    private fun pageLabel(path: Path): String = CanonicalPaths.canonicalPath(path)

    /** This is the name of the page at [path] for keeping a sign-in. */
    private fun keptLabel(path: Path): String = CanonicalPaths.canonicalPath(path)

    /** This is the name of the page at [path] for filing a window. */
    private fun pagePathLabel(path: Path): String = CanonicalPaths.canonicalPath(path)

    /** This is the folder in which the signed-in session is placed. */
    private fun homePath(): Path = host.managedDirectory()

    /** This lets go of the folder from [homePath]. */
    private fun releaseWindow(path: Path) {
        host.releaseCheckerSignIn(path)
    }

    /**
     * This grants the window's filed origin in the state at [path] for
     * [origin], and saves it as the sign-in of [signName] for the page [label].
     */
    private fun saveSession(
        path: Path,
        origin: String,
        window: SignInWindow,
        label: String,
        signName: String,
    ): Path {
        // The filed origin is granted alongside the picked one.
        StorageState.grantOrigins(path, origin, listOf(window.origin))
        return host.saveCheckerSignIn(label, ByHandMarker.toByHandTag(signName), path)
    }

    /** This is a window filed for keeping a sign-in. */
    private class SignInWindow(
        /** This is the app's address given when the window was filed. */
        val origin: String,
        /** This is the window which I read the login from. */
        val window: ListingSource,
    )

    /** This is a sign-in request that is pending within the checker. */
    private class PendingSignIn(
        /** This is the request as it was sent out. */
        val request: SignInRequest,
        /** This is the name of the page the request was made for. */
        val page: String,
        /** This is where the person's answer arrives: `true` or `false`. */
        val answer: CompletableDeferred<Boolean>,
    )
}
