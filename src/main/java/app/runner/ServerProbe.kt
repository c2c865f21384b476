package app.runner

import com.altatix.findbugs.run.RunEvidence
import com.altatix.findbugs.target.Listening
import com.altatix.findbugs.target.Served
import java.net.URI
import java.net.URISyntaxException
import java.nio.file.Path
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Resolves the server a test will load, then proves it answers.
 *
 *  - **Waits while it boots.** The page the test opens is probed until it
 *    answers or the budget runs out.
 *  - **Stands down for imposters.** The process ancestors of whatever
 *    listens on the port name its owner among this folder's running
 *    configurations.
 *  - **Checks the folder.** A program started outside this folder is
 *    refused when the runner that served the test last time is known.
 *
 * A URL it cannot read verdicts [Served.Go].
 */
class ServerProbe(
    private val listeners: ListeningSource,
    private val client: RunClient,
    private val prober: StringValidator = UrlProbe(),
    private val timeout: Duration = 30.seconds,
) {
    /** Checks that the page at [url], opened by a test in [dir], is served. */
    suspend fun check(dir: Path, url: String, evidence: RunEvidence?): Served {
        // A URL that does not parse, or that has no host (such as a relative path), is never
        // probed and lets the test go.
        val uri = try { URI(url) } catch (e: URISyntaxException) { return Served.Go() }
        if (uri.host == null) return Served.Go()
        val port = if (uri.port > 0) uri.port else if (uri.scheme.equals("https", ignoreCase = true)) 443 else 80
        val origin = "${uri.host}:$port"
        val runner = evidence?.runner

        val configurations = client.loadConfigurations(dir)
        // Keeps processes that have not ended and that belong to one of this folder's saved
        // configurations.
        val liveRuns = client.runs.value
            .filter { it.endedAt == null && configurations.any { config -> config.id == it.configurationId } }
        val verdict = when (val listening = listeners.fetchListening(port)) {
            Listening.Unknown -> Served.Go()
            // Returns at once, without probing, when nothing holds the port.
            Listening.Nobody ->
                return Served.Refused(
                    buildString {
                        append("Nothing answers at ").append(origin).append(", the page this test opens. ")
                        if (runner != null) append("`").append(runner).append("` served it last time: start it") else append("Start the app")
                        append(", then run again.")
                    })
            is Listening.Program -> {
                // Any ancestor of the listening program with a matching pid counts as the owner;
                // processes without a pid never match.
                val owned = liveRuns.find { it.pid != null && listening.ancestors.any { o -> o == it.pid } }
                if (owned != null) {
                    Served.Go(owned.name)
                } else
                    {
                        // One description of the answering program, used both
                        // in the verdict and in the refusal.
                        val cwd = listening.cwd
                        val described = listening.command + (cwd?.let { " (started in $it)" } ?: "")
                        // The answering program was started outside this folder.
                        val startedElsewhere =
                            cwd != null && !Path.of(cwd).normalize().startsWith(dir.normalize())
                        when {
                            runner != null && startedElsewhere -> {
                                val running = liveRuns.any { it.name == runner }
                                return Served.Refused(
                                    buildString {
                                        append(origin).append(" is answered by another program now: ").append(described).append(". ")
                                        append("It is not this folder's app: `").append(runner).append("` served this test last time, and ")
                                        append(if (running) "`$runner` is running, but not on this port" else "`$runner` is not running").append(". ")
                                        append("Start `").append(runner).append("` on ").append(origin).append(", or stop the other program, then run again.")
                                    })
                            }
                            else -> Served.Go(server = described)
                        }
                    }
            }
        }
        // When nothing could be attributed to the port, wait only a third
        // of the timeout.
        val budget = if (verdict.server == null && verdict.runner == null) timeout / 3 else timeout

        // Succeeds as soon as any alias of the test's host answers; otherwise falls through to
        // explain the refusal.
        if (awaitPort(uri, port, budget)) return verdict

        // The app may listen on only one of the loopback addresses; look for
        // one that answers where the test's own address did not.
        val hosts = localHosts.filter { it !in aliasesOf(uri.host) }
        // Each remaining loopback address is probed once, with no waiting.
        val fallback = hosts.find { prober.validate(urlOf(uri, it, port)) }
        return Served.Refused(
            when {
                fallback != null ->
                    "Nothing answers at ${urlOf(uri, uri.host, port)}, but ${urlOf(uri, fallback, port)} does: the app listens on $fallback only. " +
                        "Write the test's address as ${uri.scheme}://localhost:$port, which reaches it either way, then run again."
                else ->
                    "Something holds port $port, but nothing answered at ${urlOf(uri, uri.host, port)} " +
                        "in ${budget.inWholeSeconds} seconds. If the app is still starting, wait until its page " +
                        "opens in a browser; then run again."
            }
        )
    }

    private suspend fun awaitPort(uri: URI, port: Int, within: Duration): Boolean {
        val urls = aliasesOf(uri.host).map { urlOf(uri, it, port) }
        // withTimeoutOrNull yields null on timeout, which becomes false.
        return withTimeoutOrNull(within) {
            while (urls.none { prober.validate(it) }) {
                delay(pollInterval)
            }
            true
        } ?: false
    }

    /**
     * Only "localhost" expands to both loopback addresses; any other host is probed exactly as
     * written.
     */
    private fun aliasesOf(host: String) = if (host.equals("localhost", ignoreCase = true)) localHosts else listOf(host)

    /** The test's URL with its host replaced by [host] and its port made explicit. */
    private fun urlOf(uri: URI, host: String, port: Int): String =
        "${uri.scheme}://$host:$port" + (uri.rawPath ?: "") + (uri.rawQuery?.let { "?$it" } ?: "")

    private companion object {
        /** Pause between probes while waiting for the page to answer. */
        val pollInterval = 500.milliseconds

        /** The addresses `localhost` may resolve to, one per address family. */
        val localHosts = listOf("127.0.0.1", "[::1]")
    }
}
