/*
 * Ties each engine to the check level it runs at.
 */
package com.altatix.findbugs.engine

import com.altatix.findbugs.check.CheckLevel

enum class Engine(
    val level: CheckLevel,
) {
    PROJECT(CheckLevel.UNIT),
    /**
     * Two engines share UI, so a level doesn't identify one engine.
     */
    PLAYWRIGHT(CheckLevel.UI),
    MAESTRO(CheckLevel.UI),
}
