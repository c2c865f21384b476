/*
 * Writes XML to a temporary report file and checks what MaestroReport.parse takes from it: one
 * status per testcase, one failure line per failure element, and which inputs it refuses.
 */
package com.altatix.findbugs.run

import java.nio.file.Path
import kotlin.io.path.writeText
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import org.junit.jupiter.api.io.TempDir
import org.xml.sax.SAXParseException

class MaestroReportTest {
    @TempDir
    lateinit var dir: Path

    private fun parse(xml: String) = MaestroReport.parse(dir.resolve("report.xml").apply { writeText(xml) })

    @Test
    fun `each failure element is one entry named by its case, its body before its message`() {
        val report = parse(
            """
            <testsuites><testsuite name="flows">
              <testcase name="login" status="SUCCESS"/>
              <testcase name="checkout" status="ERROR">
                <failure message="short"> Element not found: Pay </failure>
                <failure message="Timed out"/>
              </testcase>
              <testcase name="logout" status="ERROR"><failure/></testcase>
            </testsuite></testsuites>
            """.trimIndent(),
        )
        assertEquals(listOf("SUCCESS", "ERROR", "ERROR"), report.statuses)
        // Each line reads "case: text". The trimmed body wins over the message, so "short" is
        // dropped. An empty element falls back to its message, and one with neither reads "Flow
        // failed."
        assertEquals(listOf("checkout: Element not found: Pay", "checkout: Timed out", "logout: Flow failed."), report.failures)
    }

    @Test
    fun `a report that is not a Maestro JUnit report, or that declares a doctype, is refused`() {
        // A root of testsuite rather than testsuites fails the report check. A doctype is refused
        // by the XML parser itself, so the entity is never expanded.
        assertFailsWith<IllegalArgumentException> { parse("<testsuite name=\"flows\"/>") }
        assertFailsWith<SAXParseException> { parse("<!DOCTYPE testsuites [<!ENTITY x \"y\">]><testsuites>&x;</testsuites>") }
    }
}
