package com.altatix.findbugs.check

/**
 * One testable change and its verifying test.
 *
 * @property id key of this check.
 * @property change short description of the change.
 * @property level the level of the check.
 * @property why the reason for this check.
 * @property test path of the verifying test, `null` until there is one.
 */
data class Check(
    val id: String = "",
    val change: String = "",
    val level: CheckLevel = CheckLevel.UNIT,
    val why: String = "",
    val test: String? = null,
)
