/*
 * Checks FlowHeader.parse, which reads config keys from a flow's first YAML document and notes
 * from comment lines, and checks the platform it derives from them.
 */
package com.altatix.findbugs.suite

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

class FlowHeaderTest {
    @Test
    fun `config keys come from the first document, notes from comments above the first separator`() {
        val web = FlowHeader.parse(
            """
            # Scenario: Sign in: with a saved password
            # note without a colon
            url: " http://localhost:3000 "
            appId: com.example
            name: 42
            ---
            # expect: fail
            - launchApp
            """.trimIndent(),
        )!!
        // The url is trimmed and the colon-less note is dropped. The Scenario note keeps all text
        // after its first colon. The expect note below the separator is not read.
        assertEquals(FlowHeader("http://localhost:3000", "com.example", null, "Sign in: with a saved password", null), web)
        assertEquals("web", web.platform)
        val mobile = FlowHeader.parse("appId: com.example\nname: \"  \"\n# expect:\n")!!
        assertEquals(FlowHeader(appId = "com.example"), mobile)
        assertEquals("mobile", mobile.platform)
        // A url makes the platform web, an appId alone makes it mobile, and neither gives null.
        assertNull(FlowHeader.parse("name: Login\n")!!.platform)
    }

    @Test
    fun `a repeated key or a config that is not a map gives null, even with notes`() {
        assertNull(FlowHeader.parse("url: http://a\nurl: http://b\n"))
        // The first document here is only a comment, so the config is not a map.
        assertNull(FlowHeader.parse("# scenario: sign in\n---\n- launchApp\n"))
    }
}
