/*
 * Lists the three outcomes a check can have: passed, failed or blocked.
 */
package com.altatix.findbugs.run

enum class CheckStatus {
  PASSED,
  FAILED,
  BLOCKED,
}
