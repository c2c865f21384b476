package com.altatix.findbugs.setup

/**
 * What a setup needs before runs get far.
 *
 * @property id stable identifier ([MAESTRO], [CHROME], or [CHROMEDRIVER]).
 * @property title human title.
 * @property detail one-line consequence shown under the title.
 * @property installable whether it can be installed.
 */
data class SetupNeed(val id: String, val title: String, val detail: String, val installable: Boolean) {
  /**
   * Stable values for id. The property doc lists these three as the identifiers a need carries.
   */
  companion object {
    const val MAESTRO = "maestro"
    const val CHROME = "chrome"
    const val CHROMEDRIVER = "chromedriver"
  }
}
