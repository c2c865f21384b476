package com.altatix.findbugs

/**
 * A kind of check a hunt can look through, named by its id.
 */
enum class Lens(val id: String) {
    RULES("rules"),
    CONVENTIONS("conventions"),
    CLEAN_CODE("clean-code"),
    PERFORMANCE("performance"),
    SECURITY("security"),
    ;

    companion object {
        /**
         * Each id is trimmed and lower-cased, so " Security " gives SECURITY; unknown ids are
         * dropped without error.
         */
        fun fromIds(ids: Collection<String>): Set<Lens> =
            ids
                .mapNotNull { id ->
                    val wanted = id.trim().lowercase()
                    entries.firstOrNull { it.id == wanted }
                }.toSet()
    }
}
