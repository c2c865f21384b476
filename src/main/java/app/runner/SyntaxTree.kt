package app.runner

/**
 * The source of one file in [language], to search for code patterns. Throws
 * [IllegalArgumentException] when the source cannot be read as that language.
 */
class SyntaxTree(private val language: String, private val source: String) {
    /**
     * The places that match [pattern]: code with `$NAME` for one part and `$$$NAME` for any
     * number of parts.
     */
    fun findMatches(pattern: String): Sequence<PatternMatch> = TODO("issue 6: syntax")
}

/** One place in a [SyntaxTree] that matches a pattern. */
interface PatternMatch {
    /** The source text that stands for `$[name]` in the pattern, or null when it has none. */
    fun capture(name: String): String?
}
