/*
 * Pulls the entry URL and openLink targets out of multi-document YAML and decides whether a URL
 * points at a loopback http(s) host. parseYamlUrls loads all documents with SafeConstructor, takes
 * url from the first document and walks the later ones through collectOpenLinks, then filters the
 * results with isHttpUrl and isLocalUrl. TypeScriptLinkFinder reuses isLocalUrl.
 */
package app.runner

import java.net.URI
import org.yaml.snakeyaml.LoaderOptions
import org.yaml.snakeyaml.Yaml
import org.yaml.snakeyaml.constructor.SafeConstructor
import org.yaml.snakeyaml.error.YAMLException

object YamlLinkParser {
    private val localHosts = setOf("localhost", "127.0.0.1", "[::1]", "::1")

    fun isLocalUrl(url: String): Boolean {
        // An unparseable URL counts as not local. URI.host keeps the brackets of an IPv6 literal,
        // so "[::1]" is needed in localHosts.
        val uri = runCatching { URI(url.trim()) }.getOrNull() ?: return false
        val scheme = uri.scheme?.lowercase()
        if (scheme !in setOf("http", "https")) return false
        val host = uri.host?.lowercase()
        return host in localHosts && uri.userInfo == null
    }

    fun parseYamlUrls(text: String): List<String> {
        val docs = try {
            val options = LoaderOptions().apply { setAllowDuplicateKeys(false) }
            Yaml(SafeConstructor(options)).loadAll(text).toList()
        } catch (e: YAMLException) {
            // Malformed YAML or a duplicate key gives an empty list.
            return emptyList()
        }

        // The first document carries the entry url; later documents may hold openLink targets.
        val root = docs.firstOrNull() as? Map<*, *> ?: return emptyList()
        // A missing, non-string or blank entry url discards the whole file, openLinks included.
        val entry = (root["url"] as? String)?.trim()?.takeIf { it.isNotEmpty() } ?: return emptyList()
        val urls = mutableListOf(entry)
        docs.drop(1).forEach { collectOpenLinks(it, urls) }
        return urls.filter { it.isHttpUrl() && !isLocalUrl(it) }.distinct()
    }

    private fun String.isHttpUrl(): Boolean =
        trim().lowercase().let { it.startsWith("http://") || it.startsWith("https://") }

    private fun collectOpenLinks(node: Any?, out: MutableList<String>) {
        when (node) {
            is Map<*, *> -> node.forEach { (key, value) ->
                if (key == "openLink") {
                    // An openLink value is never searched further; only a plain string or a map's
                    // link string is taken, untrimmed.
                    when (value) {
                        is String -> out.add(value)
                        is Map<*, *> -> (value["link"] as? String)?.let(out::add)
                    }
                } else {
                    collectOpenLinks(value, out)
                }
            }
            is Iterable<*> -> node.forEach { collectOpenLinks(it, out) }
        }
    }
}
