package com.altatix.findbugs.knowledge

/**
 * One thing the sweepers learned about this product.
 *
 * Every field has a default, so the class also has a no-arg constructor.
 *
 * @property key a stable name for WHAT the fact is about.
 * @property kind [FactKind] — what [fact] is about.
 * @property fact what was learned, in plain words.
 * @property steps the path taken to it.
 * @property run an action tied to the fact; `null` means none.
 * @property test a sentence to check the fact by; `null` means none.
 * @property learnedAt when it was first learned.
 * @property updatedAt when it was last confirmed or changed.
 * @property revision the fact's revision number, starting at 1.
 * @property by who established it: [AGENT] or [PERSON].
 */
data class Fact(
    val key: String = "",
    val kind: FactKind = FactKind.OTHER,
    val fact: String = "",
    val steps: List<String> = emptyList(),
    val run: String? = null,
    val test: String? = null,
    val learnedAt: Long = 0,
    val updatedAt: Long = 0,
    val revision: Int = 1,
    val by: String = AGENT,
) {
    /**
     * These are plain strings, not an enum, so `by` can hold any other value. A Fact built without
     * naming its author defaults to AGENT and so counts as a sweeper's.
     */
    companion object {
        /** A fact a sweeper established. */
        const val AGENT = "agent"

        /** A fact a person stated, or corrected. */
        const val PERSON = "person"
    }
}
