/*
 * Checks TypeScriptLinkFinder's two readers on small Playwright specs. findRemoteUrls returns the
 * non-local addresses that a spec opens, and findBaseUrls returns the baseURL set in test.use.
 */
package app.runner

import kotlin.test.Test
import kotlin.test.assertEquals

class TypeScriptLinkFinderTest {
    @Test
    fun `findRemoteUrls keeps the remote address a spec opens, not the local one`() {
        // The spec has a commented-out goto, a localhost goto with options, a regex literal
        // containing slashes and a template string, none of which should be returned.
        val spec = """
            // page.goto('https://commented.example')
            test('cart', async ({ page }) => {
              await page.goto('https://example.com');
              await this.page.goto('http://localhost:3000/', { waitUntil: 'load' });
              expect(await page.title()).toMatch(/shop\/cart/);
              await expect(page).toHaveURL(`${'$'}{base}/cart`);
            });
        """.trimIndent()
        assertEquals(listOf("https://example.com"), TypeScriptLinkFinder.findRemoteUrls(spec))
    }

    @Test
    fun `findBaseUrls reads the base URL a spec sets, not the pages it opens`() {
        val spec = """
            test.use({ baseURL: 'http://localhost:3000', locale: 'en' });
            test('cart', async ({ page }) => { await page.goto('https://example.com'); });
        """.trimIndent()
        // The page opened with goto is not a base URL, so only the baseURL value comes back.
        assertEquals(listOf("http://localhost:3000"), TypeScriptLinkFinder.findBaseUrls(spec))
    }
}
