package com.altatix.findbugs.check

/** Where a check stands. */
enum class CheckState {
    /**
     * Declaration order fixes ordinals and the natural sort order of states.
     */
    PLANNED,
    WORKS,
    BROKEN,
    FLAKY,
    BLOCKED,
    SKIPPED,
}
