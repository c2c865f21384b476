package app.runner

import com.altatix.findbugs.CheckEvent
import com.altatix.findbugs.signin.SignInKept
import java.nio.file.Path
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.async
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withContext

/**
 * The sign-ins by hand as the app runs them: [signInByHand] asks the person through [manager]
 * and waits, [onEvent] opens a [ChromiumWindow] at the address of each such question, and
 * [answer] keeps the sign-in from that window or declines it.
 */
class SignInWindows(private val manager: SignInManager, private val browsers: BrowserDriverResolver, private val scope: CoroutineScope) {
    /** The questions asked through [signInByHand] that wait for the person. */
    private val asks = CopyOnWriteArrayList<Ask>()

    /**
     * Asks the person to sign in by hand as [name] at [url] for the folder at [path], and returns
     * the kept sign-in once they keep it. Its window is closed whatever the outcome.
     *
     * @throws CheckException as [SignInManager.signInByHand] does: 400, 403 or 408.
     */
    suspend fun signInByHand(path: Path, name: String, url: String): SignInKept {
        val ask = Ask(path, name.trim(), url.trim())
        asks += ask
        try {
            return manager.signInByHand(path, name, url)
        } finally {
            asks -= ask
            val window = synchronized(ask) { ask.done = true; ask.window }
            withContext(NonCancellable) {
                runCatching { window?.await() }.getOrNull()?.let {
                    manager.closeWindow(path, ask.name, it)
                    runInterruptible(Dispatchers.IO) { it.close() }
                }
            }
        }
    }

    /** Opens the window for a `sign-in` question that [signInByHand] asked, and files it with the manager. */
    fun onEvent(event: CheckEvent) {
        val request = event.signIn?.takeIf { event.type == CheckEvent.SIGN_IN } ?: return
        val ask = asks.firstOrNull { it.id == null && it.name == request.name && it.url == request.url } ?: return
        synchronized(ask) {
            if (ask.done) return
            ask.id = request.id
            ask.window = scope.async {
                ChromiumWindow.open(browsers, request.url).also { manager.openWindow(ask.path, request.name, request.url, it) }
            }
        }
    }

    /**
     * Answers the sign-in question [id]: [yes] keeps the sign-in from its window, no declines it.
     * False when no sign-in question has that id.
     *
     * @throws CheckException 409 as [SignInManager.keepSignIn] does while the window is not at the app.
     */
    suspend fun answer(id: String, yes: Boolean): Boolean {
        val ask = asks.firstOrNull { it.id == id } ?: return false
        if (!yes) return manager.decline(id)
        // A window that could not open says why.
        ask.window?.await()
        manager.keepSignIn(ask.path, ask.name)
        return true
    }

    /** One question: its folder, name and address, then its id and window once it is asked. */
    private class Ask(val path: Path, val name: String, val url: String) {
        @Volatile var id: String? = null
        @Volatile var window: Deferred<ChromiumWindow>? = null
        var done = false
    }
}
