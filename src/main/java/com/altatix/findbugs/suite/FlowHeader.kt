package com.altatix.findbugs.suite

import org.yaml.snakeyaml.LoaderOptions
import org.yaml.snakeyaml.Yaml
import org.yaml.snakeyaml.constructor.SafeConstructor
import org.yaml.snakeyaml.error.YAMLException

/**
 * Metadata read from one flow file's YAML.
 *
 * The keys `url`/`appId`/`name` come from the leading YAML config document; `scenario` and
 * `expect` come from `# key: value` comment lines before the first `---`. Everything here is
 * optional.
 */
data class FlowHeader(
    /**
     * `url` config key. Present means it is a web flow.
     */
    val url: String? = null,
    /**
     * `appId` config key. Present means it is a mobile flow.
     */
    val appId: String? = null,
    /**
     * `name` config key: the flow's title.
     */
    val name: String? = null,
    /**
     * Comment note `scenario: <text>`.
     */
    val scenario: String? = null,
    /**
     * Comment note `expect: <outcome>`.
     */
    val expected: String? = null,
) {
    /**
     * `web` when [url] is set, else `mobile` when [appId] is set, else null.
     */
    val platform: String?
        get() = when {
            // url wins when both keys are set.
            url != null -> WEB
            appId != null -> MOBILE
            else -> null
        }

    companion object {
        const val WEB = "web"
        const val MOBILE = "mobile"

        /**
         * Parses [content] (a whole flow file). Only the first YAML document is read as the
         * config. Returns null when it cannot be parsed or is not a map.
         */
        fun parse(content: String): FlowHeader? {
            val config = try {
                // A repeated key throws a YAMLException, so the whole file yields null.
                val opts = LoaderOptions().apply { setAllowDuplicateKeys(false) }
                // SafeConstructor builds only standard YAML types, so tags cannot create arbitrary
                // objects.
                val yaml = Yaml(SafeConstructor(opts))
                val documents = yaml.loadAll(content).iterator()
                // no document at all: no config
                if (documents.hasNext()) documents.next() else null
            } catch (_: YAMLException) {
                return null
            }
            // Empty content, or a scalar or list at the top, returns null even when comment notes
            // are present.
            val map = config as? Map<*, *> ?: return null
            // Comment notes are read only above the first trimmed `---`; a file that starts with
            // one has none.
            val notes = content.lineSequence()
                .map { trimLine(it) }
                .takeWhile { isNotSeparator(it) }
                .filter { isCommentLine(it) }
                .mapNotNull { toHeaderPair(it) }
                .toList()
            return FlowHeader(
                url = stringOrNull(map, "url"),
                appId = stringOrNull(map, "appId"),
                name = stringOrNull(map, "name"),
                scenario = findValue(notes, "scenario"),
                expected = findValue(notes, "expect"),
            )
        }

        /**
         * Non-string values such as `url: 42` and blank strings both become null.
         */
        private fun stringOrNull(map: Map<*, *>, key: String): String? =
            (map[key] as? String)?.trim()?.ifEmpty { null }

        private fun findValue(notes: List<Pair<String, String>>, key: String): String? =
            notes.firstOrNull { it.first == key }?.second?.ifEmpty { null }

        private fun trimLine(line: String): String = line.trim()

        /** True until the first document separator; lines after it are not read */
        private fun isNotSeparator(line: String): Boolean = line != "---"

        private fun isCommentLine(line: String): Boolean = line.startsWith("#")

        /** "key: value" from `# key: value`, keys lowercased so `Expect:` and `expect:` both match */
        private fun toHeaderPair(line: String): Pair<String, String>? {
            val body = line.removePrefix("#").trim()
            val colon = body.indexOf(':')
            // Lines with no colon or an empty key are skipped; splitting at the first colon keeps
            // `# scenario: a: b` as the value `a: b`.
            if (colon <= 0) return null
            return Pair(
                body.substring(0, colon).trim().lowercase(),
                body.substring(colon + 1).trim(),
            )
        }
    }
}
