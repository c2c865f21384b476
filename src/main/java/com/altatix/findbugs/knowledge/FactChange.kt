package com.altatix.findbugs.knowledge

/**
 * One record of what the tool learned, or forgot.
 *
 * @property at when it was decided.
 * @property action [LEARNED] or [FORGOT].
 * @property fact the fact as it was at [at].
 */
data class FactChange(
    val at: Long = 0,
    val action: String = "",
    val fact: Fact = Fact(),
) {
    /**
     * Plain strings: `action` accepts any value, and its default matches neither constant.
     */
    companion object {
        /** A fact the tool established or updated. */
        const val LEARNED = "learned"

        /** A fact the tool dropped. */
        const val FORGOT = "forgot"
    }
}
