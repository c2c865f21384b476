/*
 * Checks OwnSkill.loadSkill on skill files written under a temporary folder. It covers each reason
 * a file is refused, and how a skill without a name takes one from its folder.
 */
package com.altatix.findbugs

import java.nio.file.Files
import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import org.junit.jupiter.api.io.TempDir

class OwnSkillTest {
    @TempDir
    lateinit var temp: Path

    /**
     * Creates the parent folders, writes the text and returns the path.
     */
    private fun file(name: String, text: String) = temp.resolve(name).also { Files.createDirectories(it.parent); Files.writeString(it, text) }

    @Test
    fun `a skill file is refused when missing, too large, or without closed front matter, a name or a description`() {
        // Each path maps to a fragment of its refusal message. big.md is its front matter plus 512
        // × 1024 x's, so it is over 512 KB.
        val refusals = mapOf(
            temp.resolve("none.md") to "There is no file at",
            file("big.md", "---\nname: a\ndescription: b\n---\n" + "x".repeat(512 * 1024)) to "is larger than a skill can be (512 KB)",
            file("plain.md", "Look at the totals.\n") to "has no front matter",
            file("open.md", "---\nname: a\ndescription: b\n") to "front matter is not closed",
            file("symbols.md", "---\nname: '!!'\ndescription: b\n---\n") to "has no `name` in its front matter",
            file("bare.md", "---\nname: a\n---\nBody\n") to "has no `description` in its front matter",
        )
        for ((path, reason) in refusals) assertContains(assertFailsWith<IllegalArgumentException> { OwnSkill.loadSkill(path) }.message!!, reason)
    }

    @Test
    fun `a skill with Windows line ends and no name takes its folder's name in kebab case`() {
        // No name and CRLF line ends: the folder "Team Checks_v2" becomes team-checks-v2, lower
        // case with the space and underscore turned into hyphens.
        val skill = OwnSkill.loadSkill(file("Team Checks_v2/SKILL.md", "---\r\ndescription: Use when you plan.\r\n---\r\nBody\r\n"))
        // The stored text has its line ends turned into plain newlines.
        assertEquals(OwnSkill("team-checks-v2", "Use when you plan.", "---\ndescription: Use when you plan.\n---\nBody\n"), skill)
    }
}
