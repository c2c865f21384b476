/*
 * Checks TestRef labels and how spec files are recognised by their names.
 */
package com.altatix.findbugs.engine

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class TestRefTest {
    @Test
    fun `a draft is labelled by its kind and a project by its first file and how many more`() {
        // A draft that imports @playwright/test is labelled as a .pw.ts file, and a YAML flow text
        // as draft.yaml.
        assertEquals("draft.pw.ts", TestRef.Draft("import { test } from '@playwright/test'\n").label)
        assertEquals("draft.yaml", TestRef.Draft("appId: com.example\n---\n- launchApp\n").label)
        // A project with no files has an empty label.
        assertEquals("", TestRef.Project(emptyList()).label)
        // The first file, then the number of the others: two more here.
        assertEquals("a.yaml and 2 more", TestRef.Project(listOf("a.yaml", "b.yaml", "c.pw.ts")).label)
    }

    @Test
    fun `spec files are told apart by their names`() {
        // Names match ignoring case. A .pw.ts name counts outside the .playwright folder, and a
        // .mts name counts inside it; a .js helper there and a plain .ts elsewhere do not.
        assertTrue(TestRef.isPlaywrightSpec("e2e/Login.PW.TS"))
        assertTrue(TestRef.isPlaywrightSpec(".playwright/login.MTS"))
        assertFalse(TestRef.isPlaywrightSpec(".playwright/helper.js"))
        assertFalse(TestRef.isPlaywrightSpec("src/login.ts"))
        // .yml and .yaml both count, ignoring case; .json does not.
        assertTrue(TestRef.isYamlSpec("flows/Login.YML"))
        assertTrue(TestRef.isYamlSpec("flows/login.yaml"))
        assertFalse(TestRef.isYamlSpec("flows/login.json"))
    }
}
