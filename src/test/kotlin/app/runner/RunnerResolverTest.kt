/*
 * Writes a runners.json that maps the project's canonical path to four saved run configurations,
 * then checks how RunnerResolver.resolveRunner picks one. An exact id wins first; otherwise a name
 * must match exactly once, ignoring case and surrounding spaces. Any other outcome is a
 * CheckException whose message lists the folder's runners or says there are none.
 */
package app.runner

import com.altatix.client.Json
import com.altatix.client.request.RunConfigurationRequest
import com.altatix.client.request.RunLaunch
import com.altatix.client.response.RunConfigurationResponse
import java.nio.file.Files
import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.io.TempDir

class RunnerResolverTest {
    @TempDir
    lateinit var temp: Path

    @Test
    fun `an exact id wins, a name matches once ignoring case, and anything else lists the folder's runners`() = runBlocking {
        val folder = Files.createDirectories(temp.resolve("project"))
        fun setup(id: String, name: String) = RunConfigurationResponse(id, RunConfigurationRequest(name, RunLaunch("shell", command = "npm start")))
        Files.writeString(temp.resolve("runners.json"), Json.write(mapOf(canonicalPath(folder) to
            listOf(setup("w1", "Web"), setup("n1", "w1"), setup("a1", "API"), setup("a2", "api")))))
        val resolver = RunnerResolver(RunClient(temp, CoroutineScope(Dispatchers.Default)))

        assertEquals("Web", resolver.resolveRunner(folder, "w1").name)
        // " web " is trimmed and matched ignoring case, which finds the runner named Web with id
        // w1.
        assertEquals("w1", resolver.resolveRunner(folder, " web ").id)
        // "Api" matches both API and api; two matches are refused with 400, and the message lists
        // every name in saved order.
        val twice = assertFailsWith<CheckException> { resolver.resolveRunner(folder, "Api") }
        assertEquals(400, twice.code)
        assertEquals("No runner is named `Api`. The folder's runners: `Web`, `w1`, `API`, `api`.", twice.message)
        // temp itself has no entry in runners.json.
        val none = assertFailsWith<CheckException> { resolver.resolveRunner(temp, "web") }
        assertEquals("This folder has no saved runner. Start the app the way the project does.", none.message)
    }
}
