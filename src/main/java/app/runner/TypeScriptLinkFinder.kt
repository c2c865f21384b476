/*
 * Extracts URL string literals from TypeScript source by parsing it into a SyntaxTree, matching
 * the patterns below and reading each URL capture. Both public finders share the pattern list and
 * the unquote step: one keeps remote http(s) links from every pattern, and the other keeps only
 * baseURL values.
 */
package app.runner

object TypeScriptLinkFinder {
    // Code patterns whose URL capture holds a URL literal; the first two are page navigations.
    private val patterns = listOf(
        "\$PAGE.goto(\$URL)",
        "\$PAGE.goto(\$URL, \$\$\$REST)",
        "\$OWNER.\$SET({ baseURL: \$URL })",
        "\$OWNER.\$SET({ baseURL: \$URL, \$\$\$AFTER })",
        "\$OWNER.\$SET({ \$\$\$BEFORE, baseURL: \$URL })",
        "\$OWNER.\$SET({ \$\$\$BEFORE, baseURL: \$URL, \$\$\$AFTER })",
    )

    /**
     * Source that SyntaxTree rejects with IllegalArgumentException gives an empty list. Captures
     * that are not quoted literals, such as a variable name, are dropped by unquote.
     */
    fun findRemoteUrls(source: String): List<String> {
        val tree = try {
            SyntaxTree("typescript", source)
        } catch (e: IllegalArgumentException) {
            return emptyList()
        }
        return patterns
            .flatMap { pattern -> tree.findMatches(pattern).mapNotNull(::urlOf).toList() }
            .mapNotNull(::unquote)
            .filter { it.startsWith("http://", ignoreCase = true) || it.startsWith("https://", ignoreCase = true) }
            .filterNot(YamlLinkParser::isLocalUrl)
            .distinct()
    }

    fun findBaseUrls(source: String): List<String> {
        val tree = try {
            SyntaxTree("typescript", source)
        } catch (e: IllegalArgumentException) {
            return emptyList()
        }
        // drop(2) skips the two goto patterns. Unlike findRemoteUrls, no scheme or local-host
        // filter is applied here.
        return patterns.drop(2)
            .flatMap { pattern -> tree.findMatches(pattern).mapNotNull(::baseUrlOf).toList() }
            .mapNotNull(::unquote)
            .distinct()
    }

    private fun unquote(text: String): String? {
        val trimmed = text.trim()
        if (trimmed.length < 2) return null
        val quote = trimmed.first()
        return if (quote in "'\"`" && trimmed.last() == quote) trimmed.substring(1, trimmed.length - 1) else null
    }

    private fun urlOf(match: PatternMatch): String? = match.capture("URL")
    private fun baseUrlOf(match: PatternMatch): String? = match.capture("URL")
}
