// Stands for `@playwright/test` in a spec Find Bugs runs: the folder's own package, whose `test`
// also writes the address the page ended on and the sign-in state after the test, where asked.
import * as fs from 'fs';
import { test as base } from '@@PACKAGE@@';
export * from '@@PACKAGE@@';

export const test = base.extend<{ findBugsEnd: void }>({
  findBugsEnd: [async ({ page }, use) => {
    await use();
    if (process.env.FB_END_URL) fs.writeFileSync(process.env.FB_END_URL, page.url() + '\n');
    if (process.env.FB_STATE_AFTER) await page.context().storageState({ path: process.env.FB_STATE_AFTER });
  }, { auto: true }],
});
export default test;
