/*
 * Reads a flow's leading `Key: value` comment lines into a SpecHeader. parse scans lines in order
 * and stops at the first non-blank line that does not start with `//`. It keeps the first value
 * for each lowercased key, then turns empty values into null.
 */
package com.altatix.findbugs.suite

import java.util.Locale

/**
 * Optional spec-comment header at the top of a flow: the leading `//` lines of `Key: value` form.
 * Non-strict: keys are case-insensitive, whitespace is trimmed, values may contain colons, and a
 * missing or empty field is null. For a repeated key the first value wins.
 */
data class SpecHeader(
    val url: String? = null,
    val name: String? = null,
    val session: String? = null,
    val scenario: String? = null,
    val expected: String? = null,
) {
    companion object {
        fun isTypeScriptFile(name: String): Boolean =
            name.lowercase(Locale.ROOT).let { it.endsWith(".ts") || it.endsWith(".mts") }

        /** True when the first non-blank line is a comment or an import. */
        fun hasHeaderComment(text: String): Boolean {
            // Blank lines are skipped, so leading empty lines do not hide a header.
            val firstSubstantive = text.lineSequence().map(String::trim).firstOrNull { it.isNotEmpty() }
            return firstSubstantive != null && (firstSubstantive.startsWith("//") || firstSubstantive.startsWith("import ") || firstSubstantive.startsWith("/*"))
        }

        /** The header of a Playwright spec, or null when the spec does not start with one. */
        fun parsePlaywrightHeader(text: String): SpecHeader? = if (hasHeaderComment(text)) parse(text) else null

        fun parse(text: String): SpecHeader {
            val fields = HashMap<String, String>()
            for (raw in text.lineSequence()) {
                val line = raw.trim()
                if (line.isEmpty()) continue
                if (!line.startsWith("//")) break
                val stripped = line.removePrefix("//").trim()
                val colon = stripped.indexOf(':')
                // Skips lines with no colon or an empty key, such as `// note` or `// : x`.
                if (colon <= 0) continue
                val key = stripped.substring(0, colon).trim().lowercase(Locale.ROOT)
                // Only the first colon splits, so `Name: a:b` gives key `name` and value `a:b`.
                val value = stripped.substring(colon + 1).trim()
                // An empty first value still wins, so `url:` followed by `url: x` leaves url null.
                fields.putIfAbsent(key, value)
            }
            // The expected field comes from the `expect` key.
            return SpecHeader(
                url = fields["url"]?.takeIf { it.isNotEmpty() },
                name = fields["name"]?.takeIf { it.isNotEmpty() },
                session = fields["session"]?.takeIf { it.isNotEmpty() },
                scenario = fields["scenario"]?.takeIf { it.isNotEmpty() },
                expected = fields["expect"]?.takeIf { it.isNotEmpty() },
            )
        }
    }
}
