package app.runner

import com.altatix.client.Json
import java.io.IOException
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.net.http.WebSocket
import java.time.Duration
import java.util.concurrent.CompletionStage
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.future.await
import tools.jackson.databind.JsonNode

/**
 * A DevTools connection to one page of a browser, over the JDK's own HTTP and WebSocket client:
 * [send] gives the page a command and returns its answer, and [events] brings what the page
 * reports until the page or its browser closes.
 */
class DevToolsPage private constructor(private val socket: WebSocket, private val listener: Listener, val url: String) : AutoCloseable {
    private val ids = AtomicLong()

    /** The page's events, each with its `method` and `params`; closed when the connection ends. */
    val events: ReceiveChannel<JsonNode> get() = listener.events

    /** Runs [method] with [params] on the page and returns its `result`. Throws [IOException] when the page refuses it or is gone. */
    suspend fun send(method: String, params: Map<String, Any?> = emptyMap()): JsonNode {
        val id = ids.incrementAndGet()
        val answer = CompletableDeferred<JsonNode>().also { listener.pending[id] = it }
        socket.sendText(Json.write(mapOf("id" to id, "method" to method, "params" to params)), true).await()
        val reply = answer.await()
        if (reply.has("error")) throw IOException("The page refused $method: ${reply.path("error").path("message").asString("")}")
        return reply.path("result")
    }

    /** Ends the connection; the page stays open. */
    override fun close() = socket.abort()

    private class Listener : WebSocket.Listener {
        val events = Channel<JsonNode>(Channel.UNLIMITED)
        val pending = ConcurrentHashMap<Long, CompletableDeferred<JsonNode>>()
        private val text = StringBuilder()

        override fun onText(webSocket: WebSocket, data: CharSequence, last: Boolean): CompletionStage<*>? {
            text.append(data)
            if (last) {
                val message = Json.mapper.readTree(text.toString())
                text.setLength(0)
                if (message.has("id")) pending.remove(message.path("id").asLong())?.complete(message) else events.trySend(message)
            }
            webSocket.request(1)
            return null
        }

        override fun onClose(webSocket: WebSocket, statusCode: Int, reason: String): CompletionStage<*>? = null.also { end() }

        override fun onError(webSocket: WebSocket, error: Throwable) = end()

        private fun end() {
            events.close()
            pending.values.forEach { it.completeExceptionally(IOException("The page is gone.")) }
        }
    }

    companion object {
        private val http = HttpClient.newBuilder().proxy(HttpClient.Builder.NO_PROXY).connectTimeout(Duration.ofSeconds(2)).build()

        /**
         * Connects to the first page of the browser whose DevTools answer on 127.0.0.1:[port]; null
         * while it has no page. Throws [IOException] when nothing answers there.
         */
        suspend fun open(port: Int): DevToolsPage? {
            val request = HttpRequest.newBuilder(URI("http://127.0.0.1:$port/json/list")).build()
            val list = http.sendAsync(request, HttpResponse.BodyHandlers.ofString()).await()
            val page = Json.mapper.readTree(list.body()).firstOrNull { it.path("type").asString("") == "page" } ?: return null
            val listener = Listener()
            val socket = http.newWebSocketBuilder().buildAsync(URI(page.path("webSocketDebuggerUrl").asString("")), listener).await()
            return DevToolsPage(socket, listener, page.path("url").asString(""))
        }
    }
}
