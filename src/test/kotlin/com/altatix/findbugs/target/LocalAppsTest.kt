/*
 * Checks the three steps of LocalApps: reading lsof output into loopback listeners, naming a
 * program from its path and arguments, and merging listeners with process facts into ordered
 * LocalApp rows.
 */
package com.altatix.findbugs.target

import com.altatix.findbugs.target.LocalApps.Described
import com.altatix.findbugs.target.LocalApps.Listener
import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

class LocalAppsTest {
    @Test
    fun `lsof lines give loopback listeners on user ports, sorted, without this process's own`() {
        val output = listOf(
            "p10", "n*:8080", "n127.0.0.1:8080", "n[::1]:3000", "n192.168.1.5:4000", "n*:0", "n*:49152",
            "p20", "n[::]:5000", "p99", "n*:6000", "p30", "n0.0.0.0:3000", "nlocalhost",
        ).joinToString("\n")
        assertEquals(
            listOf(Listener(30, "127.0.0.1", 3000), Listener(10, "[::1]", 3000), Listener(20, "[::1]", 5000), Listener(10, "127.0.0.1", 8080)),
            LocalApps.parseLsof(output, "99"),
        )
    }

    @Test
    fun `a program is named by its script when an interpreter runs one`() {
        assertNull(LocalApps.programName(null, emptyList()))
        assertEquals("nginx", LocalApps.programName("/usr/sbin/nginx", listOf("-g", "x.conf")))
        // Options that take a value, such as -r dotenv/config, are stepped over to reach the
        // script. The script's extension is dropped but a jar's is kept, and -e gives the bare
        // interpreter without .exe.
        assertEquals("app (node)", LocalApps.programName("/usr/bin/node", listOf("--inspect", "-r", "dotenv/config", "/srv/app.mjs")))
        assertEquals("node", LocalApps.programName("C:\\bin\\node.exe", listOf("-e", "code", "--watch")))
        assertEquals("http.server (python3.11)", LocalApps.programName("python3.11", listOf("-u", "-m", "http.server")))
        assertEquals("x.jar (java)", LocalApps.programName("/jdk/bin/java", listOf("-Xmx1g", "-jar", "/opt/x.jar")))
        assertEquals("Main (java)", LocalApps.programName("java", listOf("-cp", "lib/*", "com.a.Main")))
    }

    @Test
    fun `apps of this folder come first, pages next, and folders show relative, home-relative or whole`() {
        val listeners = listOf(Listener(1, "127.0.0.1", 5000), Listener(2, "127.0.0.1", 4000), Listener(3, "127.0.0.1", 3000),
            Listener(4, "127.0.0.1", 2000), Listener(null, "127.0.0.1", 1000), Listener(5, "127.0.0.1", 6000))
        val described = mapOf(1L to Described("vite", listOf(1L, 100L)), 2L to Described("java", listOf(2L, 200L)), 5L to Described(null, listOf(5L)))
        val cwds = mapOf(1L to "/home/u/w/web", 2L to "/home/u/api", 3L to "/home/user2/x", 5L to "/home/u/w")
        val apps = LocalApps.toLocalApps(listeners, described, cwds, mapOf(100L to "dev", 1L to "web", 200L to "api"),
            Path.of("/home/u/w"), "/home/u", setOf(4000, 2000), mapOf(1L to "vite"))
        // Pids 1, 2 and 5 count as this folder's: pid 5's cwd is the folder and pid 1's is below
        // it, while pid 2 counts through ancestor 200, a runner. Within each group the page ports
        // 4000 and 2000 lead, and the rest go by port.
        assertEquals(listOf(4000, 5000, 6000, 2000, 1000, 3000), apps.map { it.port })
        assertEquals(
            LocalApp("http://localhost:5000", 5000, "vite", "web", "web", here = true, page = false, stack = "vite"),
            apps[1],
        )
        // /home/user2/x is shown whole, because /home/u is only a text prefix of it, not a parent
        // folder.
        assertEquals(listOf("~/api", "web", ".", null, null, "/home/user2/x"), apps.map { it.folder })
        // Pid 1's chain holds both 1 and 100, and the runner named for 1 itself, web, is the one
        // kept.
        assertEquals(listOf("api", "web", null, null, null, null), apps.map { it.runner })
        assertEquals(listOf(true, true, true, false, false, false), apps.map { it.here })
    }
}
