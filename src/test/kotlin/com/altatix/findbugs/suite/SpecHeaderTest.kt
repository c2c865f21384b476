/*
 * Checks how SpecHeader reads key: value pairs from a spec's leading comment lines, and how it
 * decides whether a spec starts with a header comment.
 */
package com.altatix.findbugs.suite

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class SpecHeaderTest {
    @Test
    fun `parse keeps the first value of each key from the leading comment lines and stops at code`() {
        // The leading newline keeps a blank first line that trimIndent would otherwise drop.
        val text = "\n" + """
            // URL: http://localhost:3000/a
            // note
            // : nothing
            // name:
            // Name: not read, the empty first value wins

            //Expect: pass: twice
            import { test } from '@playwright/test'
            // session: after the code
        """.trimIndent()
        // Keys match in any case and split at the first colon. The blank line does not end the
        // header, but the import does.
        assertEquals(SpecHeader(url = "http://localhost:3000/a", expected = "pass: twice"), SpecHeader.parse(text))
    }

    @Test
    fun `a header comment is the first non-blank line when it is a comment or an import`() {
        assertTrue(SpecHeader.hasHeaderComment("\n  // url: http://a\n"))
        assertTrue(SpecHeader.hasHeaderComment("import { test } from '@playwright/test'\n"))
        assertTrue(SpecHeader.hasHeaderComment("/* spec */\n"))
        assertFalse(SpecHeader.hasHeaderComment("test('a', () => {})\n// url: http://a\n"))
        assertFalse(SpecHeader.hasHeaderComment(" \n"))
    }
}
