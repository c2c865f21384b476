package app.runner

/**
 * The source of one file in [language], to search for code patterns. Throws
 * [IllegalArgumentException] when the source cannot be read as that language.
 *
 * It knows the shape of calls only: a pattern is `$OBJECT.name(arguments)`, where the name may
 * be a `$NAME` too, and each argument is `$NAME`, `$$$NAME` or an object literal whose entries
 * are `key: $NAME` or `$$$NAME`.
 */
class SyntaxTree(private val language: String, private val source: String) {
    private class Token(val text: String, val start: Int, val end: Int)

    private val tokens: List<Token> = tokenize(source)

    /** For each bracket token, the index of the bracket that closes or opens it. */
    private val partner = IntArray(tokens.size) { -1 }

    init {
        require(language == "typescript" || language == "javascript") { "Only TypeScript and JavaScript can be searched, not $language." }
        val open = ArrayDeque<Int>()
        tokens.forEachIndexed { i, token ->
            when (token.text) {
                "(", "[", "{" -> open.addLast(i)
                ")", "]", "}" -> {
                    val o = open.removeLastOrNull() ?: throw IllegalArgumentException("A `${token.text}` closes nothing.")
                    require(CLOSERS[tokens[o].text] == token.text) { "A `${tokens[o].text}` is closed by `${token.text}`." }
                    partner[o] = i
                    partner[i] = o
                }
            }
        }
        require(open.isEmpty()) { "A `${open.lastOrNull()?.let { tokens[it].text }}` is never closed." }
    }

    /**
     * The places that match [pattern]: code with `$NAME` for one part and `$$$NAME` for any
     * number of parts.
     */
    fun findMatches(pattern: String): Sequence<PatternMatch> {
        val p = tokenize(pattern).map { it.text }
        require(p.size >= 5 && p[0].startsWith("$") && p[1] == "." && p[3] == "(" && p.last() == ")") { "The pattern is not a call: $pattern" }
        val args = split(p.subList(4, p.size - 1)).map(::argumentPattern)
        return tokens.indices.asSequence().mapNotNull { i ->
            if (i == 0 || i + 2 >= tokens.size || tokens[i].text != "." || tokens[i + 2].text != "(") return@mapNotNull null
            val name = tokens[i + 1].text
            if (!name[0].isJavaIdentifierStart() || (!p[2].startsWith("$") && p[2] != name)) return@mapNotNull null
            val objectStart = expressionStart(i - 1) ?: return@mapNotNull null
            val close = partner[i + 2]
            val captures = mapOf(p[0].removePrefix("$") to text(objectStart, i - 1)) +
                (if (p[2].startsWith("$")) mapOf(p[2].removePrefix("$") to name) else emptyMap())
            matchList(args, items(i + 3, close), captures)?.let(::Match)
        }
    }

    private class Match(val captures: Map<String, String>) : PatternMatch {
        override fun capture(name: String): String? = captures[name]
    }

    /** One argument of a pattern, or one entry of an object literal in it. */
    private sealed interface Part {
        class One(val name: String) : Part
        class Many(val name: String) : Part
        class Entry(val key: String, val name: String) : Part
        class Object(val entries: List<Part>) : Part
    }

    private fun argumentPattern(tokens: List<String>): Part = when {
        tokens.size == 1 && tokens[0].startsWith("$$$") -> Part.Many(tokens[0].removePrefix("$$$"))
        tokens.size == 1 && tokens[0].startsWith("$") -> Part.One(tokens[0].removePrefix("$"))
        tokens.size == 3 && tokens[1] == ":" && tokens[2].startsWith("$") -> Part.Entry(tokens[0], tokens[2].removePrefix("$"))
        tokens.size >= 2 && tokens.first() == "{" && tokens.last() == "}" ->
            Part.Object(split(tokens.subList(1, tokens.size - 1)).map(::argumentPattern))
        else -> throw IllegalArgumentException("This part of a pattern is not known: ${tokens.joinToString(" ")}")
    }

    /** Matches [parts] against the token ranges [items], each `$$$` taking as few items as it can. */
    private fun matchList(parts: List<Part>, items: List<IntRange>, captures: Map<String, String>): Map<String, String>? {
        val part = parts.firstOrNull() ?: return captures.takeIf { items.isEmpty() }
        if (part is Part.Many) {
            for (n in 0..items.size) {
                val taken = if (n == 0) "" else text(items[0].first, items[n - 1].last)
                matchList(parts.drop(1), items.drop(n), captures + (part.name to taken))?.let { return it }
            }
            return null
        }
        val item = items.firstOrNull() ?: return null
        val matched = when (part) {
            is Part.One -> captures + (part.name to text(item.first, item.last))
            is Part.Entry -> captures.takeIf { item.last - item.first >= 2 && tokens[item.first].text == part.key && tokens[item.first + 1].text == ":" }
                ?.plus(part.name to text(item.first + 2, item.last))
            is Part.Object -> captures.takeIf { tokens[item.first].text == "{" && partner[item.first] == item.last }
                ?.let { matchList(part.entries, items(item.first + 1, item.last), it) }
            is Part.Many -> null
        } ?: return null
        return matchList(parts.drop(1), items.drop(1), matched)
    }

    /** The comma-separated items between the tokens at [from] and before [until], as token ranges. */
    private fun items(from: Int, until: Int): List<IntRange> {
        val result = mutableListOf<IntRange>()
        var start = from
        var i = from
        while (i <= until) {
            if (i == until || tokens[i].text == ",") {
                // A trailing comma leaves no item after it.
                if (i > start) result += start until i
                start = i + 1
            } else if (partner[i] > i) {
                i = partner[i]
            }
            i++
        }
        return result
    }

    /** Splits pattern tokens at their top-level commas. */
    private fun split(tokens: List<String>): List<List<String>> {
        val result = mutableListOf(mutableListOf<String>())
        var depth = 0
        for (t in tokens) {
            if (t == "," && depth == 0) result += mutableListOf<String>() else result.last() += t
            if (t in CLOSERS.keys) depth++ else if (t in CLOSERS.values) depth--
        }
        return result.filter { it.isNotEmpty() }
    }

    /** The first token of the expression that ends at [end], like `this.page` or `a[0]()`, or null when none ends there. */
    private fun expressionStart(end: Int): Int? {
        var i = end
        while (true) {
            // Calls and indexes belong to what they follow: `f()`, `a[0]`; other brackets group.
            while (tokens[i].text == ")" || tokens[i].text == "]") {
                val open = partner[i]
                val before = tokens.getOrNull(open - 1)?.text
                if (before == null || !isOperand(before) || before in KEYWORDS) return open.takeIf { tokens[i].text == ")" }
                i = open - 1
            }
            if (!isOperand(tokens[i].text) || tokens[i].text in KEYWORDS) return null
            if (i < 2 || tokens[i - 1].text != ".") return i
            i -= 2
        }
    }

    private fun isOperand(t: String) = t[0].isJavaIdentifierPart() || t[0] in "'\"`" || t == ")" || t == "]"

    private fun text(first: Int, last: Int): String = source.substring(tokens[first].start, tokens[last].end).trim()

    private companion object {
        val CLOSERS = mapOf("(" to ")", "[" to "]", "{" to "}")
        val KEYWORDS = setOf("return", "typeof", "case", "do", "else", "in", "of", "new", "delete", "void", "throw", "await", "yield")
        /** After these, a `/` starts a regular expression rather than a division. */
        val BEFORE_REGEX = setOf("(", ",", "=", ":", "[", "!", "&", "|", "?", "{", "}", ";", "+", "-", "*", "%", "<", ">", "~", "^") + KEYWORDS

        /** Words, numbers, strings, template strings and regular expressions as one token each; comments dropped. */
        fun tokenize(source: String): List<Token> = lex(source, 0, false).first

        /**
         * The tokens from [from] on, and the index where they end: the end of [source], or, [inTemplate],
         * just after the `}` that closes a template string's `${`.
         */
        fun lex(source: String, from: Int, inTemplate: Boolean): Pair<List<Token>, Int> {
            val tokens = mutableListOf<Token>()
            var depth = 0
            var i = from
            while (i < source.length) {
                val c = source[i]
                val start = i
                when {
                    c.isWhitespace() -> { i++; continue }
                    source.startsWith("//", i) -> { i = source.indexOf('\n', i).let { if (it < 0) source.length else it }; continue }
                    source.startsWith("/*", i) -> {
                        i = source.indexOf("*/", i + 2).takeIf { it >= 0 }?.plus(2) ?: throw IllegalArgumentException("A comment is never closed.")
                        continue
                    }
                    inTemplate && c == '}' && depth == 0 -> return tokens to i + 1
                    c == '\'' || c == '"' -> i = skipString(source, i)
                    c == '`' -> i = skipTemplate(source, i)
                    c == '/' && (tokens.isEmpty() || tokens.last().text in BEFORE_REGEX) -> i = skipRegex(source, i)
                    c.isJavaIdentifierPart() -> while (i < source.length && source[i].isJavaIdentifierPart()) i++
                    else -> {
                        if (c == '{') depth++ else if (c == '}') depth--
                        i++
                    }
                }
                tokens += Token(source.substring(start, i), start, i)
            }
            require(!inTemplate) { "A `\${` in a template string is never closed." }
            return tokens to i
        }

        /** The index after the quoted string that starts at [from]. */
        fun skipString(source: String, from: Int): Int {
            var i = from + 1
            while (i < source.length && source[i] != source[from]) {
                if (source[i] == '\n') break
                i += if (source[i] == '\\') 2 else 1
            }
            require(i < source.length && source[i] == source[from]) { "A string is never closed." }
            return i + 1
        }

        /** The index after the template string that starts at [from], with its `${…}` parts. */
        fun skipTemplate(source: String, from: Int): Int {
            var i = from + 1
            while (i < source.length && source[i] != '`') {
                when {
                    source[i] == '\\' -> i += 2
                    source.startsWith("\${", i) -> i = lex(source, i + 2, true).second
                    else -> i++
                }
            }
            require(i < source.length) { "A template string is never closed." }
            return i + 1
        }

        /** The index after the regular expression that starts at [from], with its flags. */
        fun skipRegex(source: String, from: Int): Int {
            var i = from + 1
            var inClass = false
            while (i < source.length && (inClass || source[i] != '/')) {
                when (source[i]) {
                    '\\' -> i++
                    '[' -> inClass = true
                    ']' -> inClass = false
                    '\n' -> throw IllegalArgumentException("A regular expression is never closed.")
                }
                i++
            }
            require(i < source.length) { "A regular expression is never closed." }
            i++
            while (i < source.length && source[i].isLetter()) i++
            return i
        }
    }
}

/** One place in a [SyntaxTree] that matches a pattern. */
interface PatternMatch {
    /** The source text that stands for `$[name]` in the pattern, or null when it has none. */
    fun capture(name: String): String?
}
