package app.runner

import java.io.IOException
import java.net.HttpURLConnection
import java.net.Proxy
import java.net.URI
import java.net.URISyntaxException
import javax.net.ssl.SSLException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

/**
 * Probes [url] with a single `HEAD`. Returns true if the server
 * responded with any HTTP status code — a liveness signal, not an
 * app-readiness signal. Falsy on transport failure, timeout, or a
 * non-HTTP URL.
 *
 * Cleartext HTTP is allowed. A failed TLS handshake still counts as
 * reachable.
 */
class UrlProbe : StringValidator {
    /**
     * Blocking I/O runs off the caller's thread, and cancelling the coroutine interrupts it.
     */
    override suspend fun validate(url: String) = runInterruptible(Dispatchers.IO) { probeUrl(url) }

    private companion object {
        private const val CONNECT_TIMEOUT_MS = 1000
        private const val READ_TIMEOUT_MS = 5000

        fun probeUrl(url: String): Boolean {
            val connection =
                try {
                    // Proxy.NO_PROXY connects directly, ignoring system proxy settings. A scheme
                    // without an HttpURLConnection, such as file:, returns false.
                    URI(url).toURL().openConnection(Proxy.NO_PROXY) as? HttpURLConnection ?: return false
                } catch (_: URISyntaxException) {
                    return false
                } catch (_: IllegalArgumentException) {
                    // URI(url).toURL() rejects malformed URLs with IAE.
                    return false
                } catch (_: IOException) {
                    return false
                }
            return try {
                connection.requestMethod = "HEAD"
                connection.connectTimeout = CONNECT_TIMEOUT_MS
                connection.readTimeout = READ_TIMEOUT_MS
                // A redirect's own 3xx status already proves liveness, and following it would send
                // more requests.
                connection.instanceFollowRedirects = false
                // Trigger the connect handshake by reading the response
                // code. Getting an answer — any answer — is the signal
                // we're looking for.
                connection.responseCode
                true
            } catch (_: SSLException) {
                // Server picked up the conversation then bailed —
                // reachable on purpose.
                true
            } catch (_: IOException) {
                // Connect and read timeouts land here as IOExceptions. SSLException is an
                // IOException too, so its catch must stay above this one.
                false
            } finally {
                connection.disconnect()
            }
        }
    }
}
