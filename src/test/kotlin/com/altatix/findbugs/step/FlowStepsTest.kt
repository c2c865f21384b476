/*
 * Checks the 1-based lines FlowSteps.parse gives to the hook entries under onFlowStart and
 * onFlowComplete and to the items of the step document, and checks that invalid flows give null.
 */
package com.altatix.findbugs.step

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

class FlowStepsTest {
    @Test
    fun `hooks come from the header mapping and steps from the next document, on 1-based lines`() {
        val flow = """
            appId: com.example
            onFlowStart:
              - runScript: hook.js
            onFlowComplete:
              - runFlow: cleanup.yaml
              - stopApp
            ---
            - launchApp
            - tapOn: Sign in
        """.trimIndent()
        assertEquals(FlowSteps(start = listOf(3), main = listOf(8, 9), complete = listOf(5, 6)), FlowSteps.parse(flow))
        assertEquals(FlowSteps(main = listOf(1, 3)), FlowSteps.parse("- launchApp\n\n- tapOn: x\n"))
        // A hook key holding a plain string gives no hook lines.
        assertEquals(FlowSteps(main = listOf(4)), FlowSteps.parse("appId: a\nonFlowStart: hook.js\n---\n- launchApp\n"))
    }

    @Test
    fun `bad yaml, a repeated key, an error in a later document or a header without steps give null`() {
        assertNull(FlowSteps.parse("- tapOn: [x\n"))
        assertNull(FlowSteps.parse("appId: a\nappId: b\n---\n- launchApp\n"))
        assertNull(FlowSteps.parse("appId: a\n---\n- launchApp\n---\n- [x\n"))
        assertNull(FlowSteps.parse("appId: a\n"))
    }
}
