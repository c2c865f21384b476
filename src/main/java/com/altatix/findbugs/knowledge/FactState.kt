package com.altatix.findbugs.knowledge

/** How far to trust a fact. */
enum class FactState {
    /**
     * Declaration order sets ordinal and compareTo; reordering changes both.
     */
    HOLDS,

    STALE,

    UNCHECKED,
}
