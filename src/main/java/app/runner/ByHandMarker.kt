package app.runner

/**
 * Labels and `by-hand:` tags for checks done by hand.
 */
object ByHandMarker {
    /**
     * 1 to 40 characters: a letter or digit first, then letters, digits, `_` or `-`.
     */
    private val LABEL_PATTERN = Regex("[A-Za-z0-9][A-Za-z0-9_-]{0,39}")

    /**
     * The whole label must match: `TC-042` passes, while `-x` or a 41-character label fails.
     */
    fun isValidLabel(label: String): Boolean = LABEL_PATTERN.matches(label)

    /**
     * Given a tag like `by-hand:TC-042`, returns `TC-042`; null when the tag does not start with
     * `by-hand:`.
     */
    fun extractByHandLabel(tag: String): String? {
        val trimmed = tag.trim()
        return if (trimmed.startsWith("by-hand:")) {
            // Trims again, so `by-hand: TC-042` gives `TC-042`; the result is not checked with
            // isValidLabel.
            trimmed.removePrefix("by-hand:").trim()
        } else {
            null
        }
    }

    /**
     * The tag for a by-hand check of [label].
     */
    fun toByHandTag(label: String): String = "by-hand:$label"
}
