/*
 * Lists the three check levels and turns text into one, trimming it and ignoring case.
 */
package com.altatix.findbugs.check

import com.fasterxml.jackson.annotation.JsonCreator
import kotlin.jvm.JvmStatic

/** The level of a check: unit, integration or UI. */
enum class CheckLevel {
    UNIT,
    INTEGRATION,
    UI;

    companion object {
        /**
         * Input such as " ui " gives UI, and a name that matches no level throws
         * IllegalArgumentException.
         */
        @JvmStatic
        @JsonCreator
        fun of(value: String): CheckLevel =
            requireNotNull(entries.firstOrNull { it.name.equals(value.trim(), ignoreCase = true) }) {
                "A level is UNIT, INTEGRATION or UI, not \"$value\"."
            }
    }
}
