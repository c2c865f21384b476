/*
 * Runs the sign-in command through a FindBugsApp against a local HttpServer. The server's login
 * page posts its form only after its script's fetch of /go returns, and /go blocks on a latch, so
 * the test decides when the window leaves the sign-in page. The app prints each question to
 * standard output, which the test captures and scans for question ids to answer. After one refused
 * and one accepted sign-in, a Playwright spec marked with the saved session runs and must see the
 * signed-in page.
 */
package app.runner

import app.CommandRequest
import app.FindBugsApp
import com.altatix.client.Json
import com.altatix.findbugs.run.CheckStatus
import com.altatix.findbugs.run.RunEvidence
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.net.InetSocketAddress
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.io.TempDir

/** `sign-in` through the app: a headless window at a test page that sets a cookie after its form is posted. */
class SignInByHandTest {
    @TempDir
    lateinit var temp: Path

    /**
     * A length of -1 tells HttpExchange there is no body, which is used for empty bodies and for
     * HEAD requests.
     */
    private fun reply(exchange: HttpExchange, status: Int, body: String) {
        val bytes = body.toByteArray()
        exchange.responseHeaders.add("Content-Type", "text/html")
        exchange.sendResponseHeaders(status, if (bytes.isEmpty() || exchange.requestMethod == "HEAD") -1 else bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    @Test
    fun `a sign-in answered no is refused, one answered yes keeps the cookie, and a spec of that session runs signed in`() {
        // Released each time a window's script reaches /go, that is, each time a login page has
        // loaded.
        val asked = Semaphore(0)
        val go = CountDownLatch(1)
        // Port 0 takes a free port, which is read back when the base address is built.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // A cached pool, so a /go request blocked on the latch does not hold up other requests.
        server.executor = Executors.newCachedThreadPool()
        server.createContext("/") { exchange ->
            when {
                exchange.requestURI.path == "/go" -> { asked.release(); go.await(); reply(exchange, 200, "") }
                // Any POST sets the session cookie and redirects with 303 to /home, where the
                // cookie turns the heading to "Signed in".
                exchange.requestMethod == "POST" -> {
                    exchange.responseHeaders.add("Set-Cookie", "sid=s3cret; Path=/")
                    exchange.responseHeaders.add("Location", "/home")
                    reply(exchange, 303, "")
                }
                // The sign-in page posts its form once the test lets it.
                exchange.requestURI.path == "/login" ->
                    reply(exchange, 200, "<form method=post></form><h1>Sign in</h1><script>fetch('/go').then(() => document.forms[0].submit())</script>")
                else -> reply(exchange, 200, if ("sid=s3cret" in exchange.requestHeaders.getFirst("Cookie").orEmpty()) "<h1>Signed in</h1>" else "<h1>Signed out</h1>")
            }
        }
        server.start()
        val console = ByteArrayOutputStream()
        val stdout = System.out
        // Standard output is swapped for an autoflushing stream, so question lines land in
        // `console` at once; it is restored in the finally block.
        System.setOut(PrintStream(console, true))
        try {
            val base = "http://127.0.0.1:${server.address.port}"
            val dir = Files.createDirectories(temp.resolve("project/.playwright")).parent
            // Links node_modules to the test resources so that the spec's import of
            // @playwright/test resolves.
            Files.createSymbolicLink(dir.resolve("node_modules"), Path.of("src/test/resources/playwright/node_modules").toAbsolutePath())
            // The spec's header comments give its url and the session by-hand:admin, which the run
            // at the end of the test depends on.
            Files.writeString(dir.resolve(".playwright/home.pw.ts"), "// url: $base/home\n// session: by-hand:admin\n" +
                "import { test, expect } from '@playwright/test';\n\ntest('home', async ({ page }) => {\n  await page.goto('/home');\n" +
                "  await expect(page.locator('h1')).toHaveText('Signed in');\n});\n")
            val app = FindBugsApp(temp.resolve("home"))
            app.serve(0)
            suspend fun cmd(vararg args: String) = app.execute(CommandRequest(args.toList(), dir.toString()))
            // Polls every 50 ms, for up to 20 seconds, until the console holds more than `index`
            // questions. Ids are counted across the whole console, so the second sign-in's
            // question has index 1.
            suspend fun question(index: Int): String = withTimeout(20.seconds) {
                var ids = emptyList<String>()
                while (ids.size <= index) {
                    delay(50)
                    ids = Regex("Question (\\S+): sign in by hand").findAll(console.toString()).map { it.groupValues[1] }.toList()
                }
                ids[index]
            }

            runBlocking {
                val declined = async(Dispatchers.IO) { runCatching { cmd("sign-in", ".", "admin", "$base/login") } }
                assertEquals("Answered.", cmd("answer", question(0), "no"))
                assertEquals(403, (declined.await().exceptionOrNull() as CheckException).code)
                // Clears any release left by the first window, so the wait below is for the second
                // window.
                asked.drainPermits()

                val kept = async(Dispatchers.IO) { cmd("sign-in", ".", "admin", "$base/login") }
                val id = question(1)
                // Waits until the second window reaches /go: its page has loaded, but its form has
                // not been posted.
                asked.tryAcquire(20, TimeUnit.SECONDS)
                // A yes while the window still shows the sign-in page is refused with 409, and the
                // question stays open for a later answer.
                val early = runCatching { cmd("answer", id, "yes") }.exceptionOrNull() as CheckException
                assertEquals(409, early.code)
                assertContains(early.message, "still shows its sign-in page")
                // Lets /go return, so the form posts, the cookie is set and the window is sent to
                // /home.
                go.countDown()
                // The window reaches the app a moment after the form is posted.
                withTimeout(20.seconds) {
                    // Retries yes every 200 ms for as long as the answer is 409.
                    while (runCatching { cmd("answer", id, "yes") }.exceptionOrNull()?.let { (it as CheckException).code == 409 } == true) delay(200)
                }
                assertContains(kept.await(), "by-hand:admin")
                // The saved session file admin.json, somewhere under home/sessions, must hold the
                // cookie value.
                val state = Files.walk(temp.resolve("home/sessions")).use { all -> all.filter { it.fileName.toString() == "admin.json" }.toList() }.single()
                assertContains(Files.readString(state), "s3cret")

                val run = Json.mapper.readValue(cmd("run", ".playwright/home.pw.ts"), RunEvidence::class.java)
                // run.error is passed as the failure message, so a failing run shows why.
                assertEquals(CheckStatus.PASSED, run.status, run.error)
            }
        } finally {
            System.setOut(stdout)
            // Counts the latch down again in case the test failed before doing so, releasing any
            // /go handler still waiting before the server stops.
            go.countDown()
            server.stop(0)
        }
    }
}
