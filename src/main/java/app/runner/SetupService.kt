package app.runner

import com.altatix.findbugs.WebEngine
import com.altatix.findbugs.setup.SetupNeed
import com.altatix.mobilepilot.InstallProgress
import com.altatix.notification.Work
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

/**
 * Reports what is still missing for running tests (Maestro, Chrome, ChromeDriver) and installs
 * what can be installed.
 */
class SetupService(
    private val browsers: BrowserDriverResolver,
    private val maestro: MaestroTool,
    private val notifier: Notifier = Notifier.default(),
) {
    /**
     * What still has to be set up. Maestro is checked first. With [WebEngine.PLAYWRIGHT] a found
     * Chrome is enough and no ChromeDriver is asked for.
     */
    suspend fun checkNeeds(engine: WebEngine = WebEngine.MAESTRO): List<SetupNeed> =
        if (!runInterruptible(Dispatchers.IO) { maestro.isReady() }) {
            // The engine changes only the wording; Maestro is asked for whenever it is not ready.
            val webNeedsMaestro = engine != WebEngine.PLAYWRIGHT
            listOf(
                SetupNeed(
                    id = SetupNeed.MAESTRO,
                    title = if (webNeedsMaestro) "Tests need Maestro" else "Mobile tests need Maestro",
                    detail =
                        (if (webNeedsMaestro) "It runs mobile tests and Maestro web tests. " else "It runs tests on a phone or simulator; web tests written with Playwright run without it. ") +
                            "Install downloads ${maestro.version()} (about 350 MB) from its release on GitHub, once.",
                    installable = true,
                ),
            )
        } else {
            val state = browsers.resolveOffline()
            // When detection returns nothing, no web need is reported.
            if (state == null) {
                emptyList()
            } else if (state.browser == null) {
                listOf(
                    SetupNeed(
                        id = SetupNeed.CHROME,
                        title = "Web tests need Google Chrome",
                        detail = "Tests of a web app run in Chrome, which was not found on this machine. Install it, then look again.",
                        installable = false,
                    ),
                )
            } else if (engine == WebEngine.PLAYWRIGHT) {
                emptyList()
            } else if (state.driver == null) {
                listOf(
                    SetupNeed(
                        id = SetupNeed.CHROMEDRIVER,
                        title = "Web tests need ChromeDriver",
                        detail = "It is what drives the Chrome on this machine. Install fetches the one that matches your Chrome, from Google.",
                        installable = true,
                    ),
                )
            } else {
                emptyList()
            }
        }

    /**
     * Installs Maestro or ChromeDriver, tracked as a notification while it runs, and returns the
     * needs as they are afterwards.
     */
    suspend fun install(name: String, engine: WebEngine = WebEngine.MAESTRO, progress: suspend (InstallProgress) -> Unit = {}): List<SetupNeed> {
        // The name is checked before the notification begins, so an unknown name fails with a 400
        // and leaves no notification behind.
        requireInstallable(name)
        val (title, done) =
            if (name == "maestro") "${maestro.version()} install" to "Tests can run now." else "ChromeDriver install" to "Web tests can run now."
        val task = notifier.begin(Work(kind = TASK_KIND, name = title))
        try {
            if (name == "maestro") {
                try {
                    maestro.download(progress)
                } catch (incomplete: InstallFailure) {
                    // Keeps the download failure's code and message, so callers see a
                    // CheckException as they do for a refused name.
                    throw CheckException(incomplete.code, incomplete.message)
                }
            } else {
                // Only chromedriver reaches this branch, since requireInstallable() refused every other name.
                browsers.resolveBrowser()
            }
            task.done(done)
        } catch (cause: Exception) {
            // A cancelled install is rethrown without being marked failed; the finally block still
            // closes the notification.
            if (cause !is CancellationException) task.fail(ErrorFactory.messageOf(cause, "$title failed."))
            throw cause
        } finally {
            task.finish()
        }
        // Checks again because needs are reported one at a time: once Maestro is in place, a
        // missing Chrome or ChromeDriver can show up next.
        return checkNeeds(engine)
    }

    /**
     * Only `maestro` and `chromedriver` can be installed; any other name is refused with a 400.
     */
    fun requireInstallable(name: String) {
        if (name != "maestro" && name != "chromedriver") {
            throw CheckException(400, "`$name` is not something the app can install. It can install: maestro, chromedriver.")
        }
    }

    private companion object {
        const val TASK_KIND = "find-bugs-setup"
    }
}
