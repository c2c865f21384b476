package com.altatix.findbugs

/** A web engine with its lookup id and display title. */
enum class WebEngine(val id: String, val title: String) {
    PLAYWRIGHT("playwright", "Playwright"),
    MAESTRO("maestro", "Maestro");

    companion object {
        val DEFAULT = PLAYWRIGHT

        /** The engine for [id], an unknown or absent id falling back to the default. */
        fun fromId(id: String?): WebEngine {
            val key = id?.trim()
            // Matching trims and ignores case, so " Maestro " gives MAESTRO; a null id matches
            // nothing.
            return entries.firstOrNull { it.id.equals(key, ignoreCase = true) } ?: DEFAULT
        }
    }
}
