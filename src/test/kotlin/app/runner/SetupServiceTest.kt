/*
 * Checks SetupService.checkNeeds under the Playwright engine. With a browser found offline and a
 * maestro binary present, nothing is needed; deleting the binary leaves MAESTRO as the only need.
 */
package app.runner

import com.altatix.findbugs.WebEngine
import com.altatix.findbugs.setup.SetupNeed
import java.nio.file.Files
import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.io.TempDir

class SetupServiceTest {
    @TempDir
    lateinit var temp: Path

    @Test
    fun `with Chromium present nothing is asked for under PLAYWRIGHT, and a missing maestro is named`() = runBlocking {
        // As the app builds it: Selenium Manager from the `selenium` folder beside the program.
        val selenium = Path.of(SetupService::class.java.protectionDomain.codeSource.location.toURI()).parent.resolve("selenium")
        val maestro = MaestroTool(temp.resolve("tools"))
        val browsers = BrowserDriverResolver(temp.resolve("cache"), selenium)
        val setup = SetupService(browsers, maestro, Notifier {})
        // Expects the machine running the test to have Chromium at /usr/bin/chromium, found by
        // resolveOffline.
        assertEquals("/usr/bin/chromium", browsers.resolveOffline()?.browser)
        Files.createDirectories(maestro.maestroBin.parent)
        // A shell script that prints a version is written and made executable, which is enough for
        // maestro to count as present in the next assertion.
        Files.writeString(maestro.maestroBin, "#!/bin/sh\necho 2.0.0\n")
        maestro.maestroBin.toFile().setExecutable(true)
        assertEquals(emptyList(), setup.checkNeeds(WebEngine.PLAYWRIGHT))

        Files.delete(maestro.maestroBin)
        assertEquals(listOf(SetupNeed.MAESTRO), setup.checkNeeds(WebEngine.PLAYWRIGHT).map { it.id })
    }
}
