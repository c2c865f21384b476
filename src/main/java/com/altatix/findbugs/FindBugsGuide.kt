package com.altatix.findbugs

/**
 * The Find Bugs guide: its main page, its topics and its skills, read from the build's resources.
 */
object FindBugsGuide {

	/** The topic pages of the guide. */
	private val topics = listOf(
		"loop", "knowledge", "plan", "tests", "ui", "run", "runner", "issue", "talk", "commands",
	)

	/** The skill pages of the guide. */
	val skills = listOf(
		"unit-kotlin", "unit-go", "unit-typescript", "unit-python", "unit-rust",
		"playwright", "maestro", "lenses",
	)

	/** The guide page with [tool] substituted. */
	fun renderGuide(tool: String): String = fillPlaceholders(readResource("/findbugs/guide.md"), tool)

	/**
	 * One page of the guide, a topic or a skill. An unknown page is rejected with the list
	 * of topics and skills.
	 */
	fun getPage(page: String, tool: String): String = when (page.trim().lowercase()) {
		in topics -> getTopic(page, tool)
		in skills -> getSkill(page, tool)
		else -> throw IllegalArgumentException(
			"There is no page `$page`. The topics are ${topics.joinToString { "`$it`" }}; the skills are ${skills.joinToString { "`$it`" }}: `find-bugs guide <page>`.",
		)
	}

	/** One topic of the guide, with [tool] substituted. */
	fun getTopic(topic: String, tool: String): String {
		// Trimmed and lowercased, so " Plan " finds plan.md; the error still quotes the topic as
		// given.
		val key = topic.trim().lowercase()
		require(key in topics) {
			"There is no topic `$topic`. The topics are ${topics.joinToString { "`$it`" }}: `find-bugs guide <page>`."
		}
		return fillPlaceholders(readResource("/findbugs/topics/$key.md"), tool)
	}

	/** One skill of the guide without its front matter, with [tool] filled in. */
	fun getSkill(skill: String, tool: String): String = fillPlaceholders(splitFrontMatter(readSkill(skill)).second, tool)

	/** One skill of the guide as it is kept, front matter included, with [tool] filled in. */
	fun getSkillFile(skill: String, tool: String): String = fillPlaceholders(readSkill(skill), tool)

	/** Reads the file of a known skill; an unknown skill is rejected with the list of skills. */
	private fun readSkill(skill: String): String {
		val key = skill.trim().lowercase()
		require(key in skills) {
			"There is no skill `$skill`. The skills are ${skills.joinToString { "`$it`" }}: `find-bugs guide <skill>`."
		}
		return readResource("/findbugs/skills/$key/SKILL.md")
	}

	/** The front matter of a skill file, or an empty string when it has none. */
	fun getSkillFrontMatter(text: String): String = splitFrontMatter(text).first

	/**
	 * Splits a skill file into its front matter and its body. A file that does not start
	 * with `---` has no front matter; otherwise it ends at the next `---` line.
	 */
	private fun splitFrontMatter(text: String): Pair<String, String> {
		// Only `\n` line ends are recognised; a file opening with `---\r\n` counts as having no
		// front matter.
		if (!text.startsWith("---\n")) return "" to text
		// Searching from 4 skips the opening `---`. For "---\na: 1\n---\nBody", closing is 8, the
		// front matter "a: 1" and the body "Body".
		val closing = text.indexOf("\n---\n", startIndex = 4)
		// indexOf gives -1 when no `\n---\n` follows, as when the closing `---` ends the file
		// without a newline.
		require(closing > 0) { "A skill's front matter is not closed." }
		// Blank lines between the closing `---` and the body are dropped.
		return text.substring(4, closing) to text.substring(closing + "\n---\n".length).trimStart('\n')
	}

	/**
	 * The stream is null when the path is absent and is closed by use; bytes are read as UTF-8.
	 */
	private fun readResource(path: String): String = requireNotNull(FindBugsGuide::class.java.getResourceAsStream(path)) {
		"The Find Bugs guide is missing from this build."
	}.use { it.readBytes().decodeToString() }

	/** Fills `{tool}` with [tool], and `{tests}` and `{specs}` with the Maestro and Playwright folders. */
	private fun fillPlaceholders(text: String, tool: String): String = text
		.replace("{tool}", tool)
		.replace("{tests}", ".maestro")
		.replace("{specs}", ".playwright")
}
