package app.runner

import com.altatix.automator.spec.ScreenFrame
import java.io.IOException
import java.util.Base64
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

/** The screencast of the page of the browser whose DevTools answer on [port]. */
class FrameOptions(private val port: Int) {
    /** Each new picture of the page's screen, with its address; ends when the browser closes. */
    fun frames(): Flow<ScreenFrame> = flow {
        // The browser may not have opened its page yet; wait for one while it answers.
        val page = try {
            var page = DevToolsPage.open(port)
            while (page == null) {
                delay(pollInterval)
                page = DevToolsPage.open(port)
            }
            page
        } catch (_: IOException) {
            return@flow
        }
        page.use {
            try {
                page.send("Page.enable")
                page.send("Page.startScreencast", mapOf("format" to "jpeg", "quality" to 70, "maxWidth" to 1280, "maxHeight" to 1280))
            } catch (_: IOException) {
                return@flow
            }
            var url = page.url
            for (event in page.events) {
                val params = event.path("params")
                when (event.path("method").asString("")) {
                    // Only the main frame's address is the page's.
                    "Page.frameNavigated" -> if (!params.path("frame").has("parentId")) url = params.path("frame").path("url").asString(url)
                    "Page.screencastFrame" -> {
                        try {
                            page.send("Page.screencastFrameAck", mapOf("sessionId" to params.path("sessionId").asInt()))
                        } catch (_: IOException) {
                            return@flow
                        }
                        emit(ScreenFrame(url, Base64.getDecoder().decode(params.path("data").asString(""))))
                    }
                }
            }
        }
    }

    private companion object {
        val pollInterval = 200.milliseconds
    }
}
