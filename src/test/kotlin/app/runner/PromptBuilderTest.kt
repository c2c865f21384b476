/*
 * Checks the text that PromptBuilder.testPrompt writes for a HuntScope. It covers how a pull
 * request opens the message and when its description is carried or only pointed to, how a refused
 * checkout is told, and how turned-off lenses and the person's own skills are worded. Every test
 * goes through one helper that fixes all arguments but the scope, so the scope is the only thing
 * that varies.
 */
package app.runner

import com.altatix.findbugs.HuntScope
import com.altatix.findbugs.Lens
import com.altatix.findbugs.WebEngine
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class PromptBuilderTest {
    /**
     * Passes null for the first three arguments, "fb" as the command name (which is why the
     * expected text reads `fb changes` and `fb guide lenses`) and Playwright as the engine.
     */
    private fun prompt(scope: HuntScope) = PromptBuilder.testPrompt(null, null, null, "fb", WebEngine.PLAYWRIGHT, scope)

    @Test
    fun `a pull request leads the prompt, and its body is carried up to 30000 characters and otherwise pointed to`() {
        // The body is one space, 30000 x's and a newline, so its trimmed length sits exactly at
        // the limit; the expected text on the next lines shows it carried whole and trimmed.
        val pr = HuntScope.PullRequest("main", "feature", "Round totals", " " + "x".repeat(30_000) + "\n", "https://example.test/pr/7")
        val carried = prompt(HuntScope(pr = pr, changes = true))
        assertTrue(carried.startsWith("Test the pull request \"Round totals\" locally.\n\n---\n"))
        assertContains(carried, "The pull request \"Round totals\" (https://example.test/pr/7) changes `main` into `feature`: `fb changes . main feature` lists what it changed. ")
        assertContains(carried, "Its description says what it means to do:\n\n${"x".repeat(30_000)}\n\n")
        // One x more, 30001 characters, is past the limit: only the length is given. With no title
        // and no url, the opening sentence loses the quoted name.
        val long = prompt(HuntScope(pr = pr.copy(title = null, body = "x".repeat(30_001), url = null)))
        assertTrue(long.startsWith("Test the pull request locally."))
        assertContains(long, "Its description is 30001 characters, too long to carry here, so none of it is in this message: read it whole where the pull request is kept before you plan. ")
        // No run of x's means no part of the long body slipped into the message.
        assertFalse(long.contains("xxx"))
    }

    @Test
    fun `a refused checkout is told only when no branch was checked out, and a head alone is not a branch`() {
        // The refusal reason is trimmed before it is quoted.
        assertContains(prompt(HuntScope(head = "feature", refused = " Local changes would be lost. ")),
            "I could not check out `feature` here: Local changes would be lost. Nothing was switched")
        // With a branch checked out, the refusal text is ignored even though it is set.
        val checkedOut = prompt(HuntScope(branch = "feature", head = "feature", refused = "x"))
        assertContains(checkedOut, "I checked out `feature` in this folder")
        assertFalse(checkedOut.contains("could not check out"))
        // With neither branch nor head there is nothing to check out, so no checkout sentence
        // appears at all.
        assertFalse(prompt(HuntScope(refused = "x")).contains("check out"))
        // A head with no branch is reported as not being a branch in this folder.
        assertContains(prompt(HuntScope(head = "abc123")), "`abc123` is not a branch in this folder")
    }

    @Test
    fun `lenses turned off are named in their order, and with all off the lens sentence goes but own skills stay`() {
        assertContains(prompt(HuntScope()), "through each lens of the `lenses` skill (`fb guide lenses`): rules, conventions, clean-code, performance, security. ")
        // The set lists SECURITY before RULES, but both lists come out in lens order, so the order
        // of the set does not matter.
        assertContains(prompt(HuntScope(lensesOff = setOf(Lens.SECURITY, Lens.RULES))),
            "through these lenses of the `lenses` skill (`fb guide lenses`): conventions, clean-code, performance; I turned off rules, security, so leave them out. ")
        // With every lens off, the word "lens" appears nowhere, yet the own-skills sentence still
        // names `my-checks`.
        val allOff = prompt(HuntScope(lensesOff = Lens.entries.toSet(), ownSkills = listOf("my-checks")))
        assertFalse(allOff.contains("lens"))
        assertContains(allOff, "I added skills of my own (`my-checks`, from `my-skills`)")
    }
}
