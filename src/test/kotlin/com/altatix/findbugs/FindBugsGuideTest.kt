/*
 * Checks FindBugsGuide output for a fixed tool path. The guide and every page must have their
 * placeholders filled in, each skill's front matter must carry a name and a description, and an
 * unknown page must be refused with an IllegalArgumentException that lists every page.
 */
package com.altatix.findbugs

import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue

/** The guide as `guide` and `guide <page>` print it, and as the plugin keeps its skills. */
class FindBugsGuideTest {

	private val tool = "/opt/fb/find-bugs"

	/**
	 * The topic pages expected besides FindBugsGuide.skills; the tests below check each one and
	 * expect each in the refusal message.
	 */
	private val topics = listOf("loop", "knowledge", "plan", "tests", "ui", "run", "runner", "issue", "talk", "commands")

	@Test
	fun `the guide prints with the command filled in`() {
		val guide = FindBugsGuide.renderGuide(tool)
		assertContains(guide, "$tool plan . -")
		assertContains(guide, "## How you talk to the person")
		assertFalse("{tool}" in guide)
	}

	@Test
	fun `every topic and skill opens with the command filled in`() {
		for (page in topics + FindBugsGuide.skills) {
			val text = FindBugsGuide.getPage(page, tool)
			assertContains(text, tool, message = page)
			// None of the {tool}, {tests} or {specs} placeholders may be left in the text.
			assertFalse(Regex("\\{(tool|tests|specs)}").containsMatchIn(text), page)
			// Pages come back without front matter; the front matter is read from the skill file
			// instead, below.
			assertFalse(text.startsWith("---"), page)
		}
		for (skill in FindBugsGuide.skills) {
			val front = FindBugsGuide.getSkillFrontMatter(FindBugsGuide.getSkillFile(skill, tool))
			assertContains(front, "name: $skill\n", message = skill)
			// In multiline mode, a line must start with "description:" followed by a non-space
			// character.
			assertTrue(Regex("(?m)^description: \\S").containsMatchIn(front), skill)
		}
	}

	@Test
	fun `an unknown page is refused with the list of pages`() {
		val error = assertFailsWith<IllegalArgumentException> { FindBugsGuide.getPage("nope", tool) }
		for (page in topics + FindBugsGuide.skills) assertContains(error.message.orEmpty(), "`$page`")
	}
}
