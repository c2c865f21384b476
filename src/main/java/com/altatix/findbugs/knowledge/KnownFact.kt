package com.altatix.findbugs.knowledge

/**
 * A remembered fact together with how far to trust it.
 *
 * @property fact what was remembered.
 * @property state whether to trust it — see [FactState].
 * @property since how far things have moved since the fact was verified, or `null`.
 */
data class KnownFact(
    val fact: Fact,
    val state: FactState,
    val since: String? = null,
)
