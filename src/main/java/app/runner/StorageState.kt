/*
 * Makes a local-host origin in a JSON storage-state document inherit the origin entries and
 * cookies of other local hosts that share its scheme and port. Each public method parses the file
 * into a mutable ObjectNode and edits its `origins` and `cookies` arrays in place. It then saves
 * the result by writing a temp file and moving it over the destination. normalizeOrigin gives
 * every comparison one canonical form, so callers can pass raw URLs. shareStateWithOrigin writes
 * to a separate target only when it added something, while grantOrigins rewrites the source file
 * and replaces existing target copies.
 */
package app.runner

import com.altatix.client.Json
import java.net.URI
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.nio.file.attribute.PosixFilePermissions
import kotlin.io.path.createDirectories
import kotlin.io.path.deleteIfExists
import kotlin.io.path.readBytes
import kotlin.io.path.writeBytes
import tools.jackson.core.JacksonException
import tools.jackson.databind.JsonNode
import tools.jackson.databind.node.ArrayNode
import tools.jackson.databind.node.ObjectNode

/**
 * Utilities for editing storage-state JSON files: copies `origins[]` entries and `cookies[]`
 * between local-host origins, leaving the rest of the document untouched.
 */
object StorageState {
    /**
     * Hosts as they appear in normalized origins and cookie domains; the IPv6 loopback stays
     * bracketed so it matches hostKeyOf output.
     */
    private val localHosts = setOf("localhost", "127.0.0.1", "[::1]")

    /** Returns the canonical `scheme://host[:port]` for an `http`/`https` local-host URL, or null if unusable. */
    fun normalizeOrigin(raw: String): String? {
        // A malformed URI yields null instead of throwing.
        val uri = runCatching { URI(raw.trim()) }.getOrNull() ?: return null
        val scheme = uri.scheme?.lowercase()
        if (scheme != "http" && scheme != "https") return null
        val rawHost = uri.host?.lowercase() ?: return null
        // Lets a bare loopback spelling compare equal to the bracketed form.
        val host = if (rawHost == "::1") "[::1]" else rawHost
        if (host !in localHosts) return null
        val defaultPort = if (scheme == "https") 443 else 80
        return if (uri.port >= 0 && uri.port != defaultPort) "$scheme://$host:${uri.port}" else "$scheme://$host"
    }

    /**
     * Copies the state of [stateFile] to [target] with a same-site sibling's origin entry and the
     * other local hosts' cookies added for [origin], and returns [target]. Returns [stateFile]
     * unchanged if the origin is unusable, the file cannot be parsed, or nothing had to be added.
     */
    fun shareStateWithOrigin(stateFile: Path, origin: String, target: Path): Path {
        val normalizedOrigin = normalizeOrigin(origin) ?: return stateFile
        val state = readStateFile(stateFile) ?: return stateFile
        var changed = false

        val origins = state["origins"] as? ArrayNode
        // An origin that already has an entry is never reseeded.
        if (origins != null && findOriginEntry(origins, normalizedOrigin) == null) {
            // The first same-scheme, same-port entry in array order is the template.
            val seed = findRelatedOriginEntries(origins, normalizedOrigin).firstOrNull()
            if (seed != null) {
                origins.add(
                    seed.deepCopy().also {
                        // The seed is deep-copied so the sibling's own entry keeps its origin.
                        it.put("origin", normalizedOrigin)
                    },
                )
                changed = true
            }
        }

        val cookies = state["cookies"] as? ArrayNode
        if (cookies != null) {
            val targetDomain = hostKeyOf(normalizedOrigin)
            val cookieEntries = cookies.filterIsInstance<ObjectNode>()
            val existingTargetIds =
                cookieEntries
                    .filter { getDomain(it) == targetDomain }
                    .mapTo(hashSetOf()) { cookieIdentity(it) }
            val missingLocalSiblings =
                cookieEntries
                    .filter {
                        val domain = getDomain(it)
                        domain in localHosts && domain != targetDomain && cookieIdentity(it) !in existingTargetIds
                    }
                    .distinctBy(::cookieIdentity)
            missingLocalSiblings.forEach { sibling ->
                cookies.add(
                    sibling.deepCopy().also {
                        it.put("domain", targetDomain)
                    },
                )
            }
            if (missingLocalSiblings.isNotEmpty()) changed = true
        }

        // With nothing added, [target] is not written and the caller keeps using the original
        // file.
        if (!changed) return stateFile
        writeStateFile(target, state)
        return target
    }

    /**
     * Copies the origin entry and cookies of [sourceOrigin] onto its prior same-site origins and the
     * same-site ones among [origins], writes [stateFile] back, and returns all granted origins.
     */
    fun grantOrigins(stateFile: Path, sourceOrigin: String, origins: Collection<String> = emptyList()): List<String> {
        val normalizedSource = normalizeOrigin(sourceOrigin) ?: return emptyList()
        val state = readStateFile(stateFile) ?: return emptyList()
        // A missing or non-array field is replaced by a new empty array.
        val originArray = state["origins"] as? ArrayNode ?: state.putArray("origins")

        val priorOrigins = findRelatedOriginEntries(originArray, normalizedSource).mapNotNull(::getOrigin)
        // Requested origins with a different scheme or port are silently dropped.
        val explicitOrigins = origins.mapNotNull(::normalizeOrigin).filter { isSameSite(it, normalizedSource) }
        val targets = (priorOrigins + explicitOrigins).filter { it != normalizedSource }.distinct()
        // No targets means the file is not rewritten.
        if (targets.isEmpty()) return listOf(normalizedSource)

        val sourceEntry = findOriginEntry(originArray, normalizedSource)
        targets.forEach { target ->
            val existingIndex = originArray.indexOfFirst { getOrigin(it) == target }
            // The first entry for a target is replaced only when a source entry exists; otherwise
            // targets keep what they had.
            if (existingIndex >= 0 && sourceEntry != null) originArray.remove(existingIndex)
            sourceEntry?.let { originArray.add(it.deepCopy().also { copy -> copy.put("origin", target) }) }
        }

        val cookiesArray = state["cookies"] as? ArrayNode ?: state.putArray("cookies")
        val sourceHost = hostKeyOf(normalizedSource)
        val sourceCookies = cookiesArray.filterIsInstance<ObjectNode>().filter { getDomain(it) == sourceHost }

        // Cookies are keyed by host, so each target origin maps to one cookie domain.
        targets.map(::hostKeyOf).distinct().filter { it != sourceHost }.forEach { targetHost ->
            val targetIds = sourceCookies.mapTo(hashSetOf(), ::cookieIdentity)
            for (index in cookiesArray.size() - 1 downTo 0) {
                val cookie = cookiesArray[index] as? ObjectNode ?: continue
                if (getDomain(cookie) == targetHost && cookieIdentity(cookie) in targetIds) {
                    cookiesArray.remove(index)
                }
            }
            sourceCookies.forEach { source ->
                cookiesArray.add(source.deepCopy().also { copy -> copy.put("domain", targetHost) })
            }
        }

        writeStateFile(stateFile, state)
        // The source comes first, followed by the targets in discovery order.
        return listOf(normalizedSource) + targets
    }

    private fun readStateFile(path: Path): ObjectNode? =
        try {
            // A non-object top level, like a parse error, yields null.
            Json.mapper.readTree(path.readBytes()) as? ObjectNode
        } catch (_: JacksonException) {
            null
        }

    private fun writeStateFile(target: Path, state: ObjectNode) {
        target.parent.createDirectories()
        // The temp file sits in the destination directory so the move stays on one file system.
        val tmp = Files.createTempFile(target.parent, "state-", ".json")
        try {
            // Best effort: file systems without POSIX permissions throw, and that is ignored.
            runCatching { Files.setPosixFilePermissions(tmp, PosixFilePermissions.fromString("rw-------")) }
            tmp.writeBytes(Json.mapper.writeValueAsBytes(state))
            // The target is replaced whole, never written in place.
            Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING)
        } finally {
            // After a successful move this finds nothing; it only cleans up after a failure.
            tmp.deleteIfExists()
        }
    }

    private fun findOriginEntry(entries: ArrayNode, origin: String): ObjectNode? =
        entries.filterIsInstance<ObjectNode>().firstOrNull { getOrigin(it) == origin }

    private fun findRelatedOriginEntries(entries: ArrayNode, sourceOrigin: String): List<ObjectNode> =
        entries.filterIsInstance<ObjectNode>().filter { entry ->
            val origin = getOrigin(entry)
            origin != null && origin != sourceOrigin && normalizeOrigin(origin) == origin && isSameSite(origin, sourceOrigin)
        }

    private fun getStringField(node: JsonNode, field: String): String? {
        val value = node[field]
        // Non-string values read as null.
        return if (value != null && value.isString) value.asString() else null
    }

    private fun getOrigin(node: JsonNode): String? = getStringField(node, "origin")

    private fun isSameSite(a: String, b: String): Boolean =
        a.substringBefore("://") == b.substringBefore("://") && portOf(a) == portOf(b)

    private fun hostKeyOf(origin: String): String {
        val hostport = origin.substringAfter("://")
        // "[::1]:8080" gives "[::1]" and "localhost:3000" gives "localhost".
        return if (hostport.startsWith("[")) "${hostport.substringBefore("]")}]" else hostport.substringBefore(":")
    }

    private fun portOf(origin: String): String = origin.substringAfter("://").substringAfter("]").substringAfter(":", "")

    /**
     * ".LocalHost" gives "localhost"; a missing domain gives "".
     */
    private fun getDomain(node: ObjectNode): String = getStringField(node, "domain").orEmpty().removePrefix(".").lowercase()

    /**
     * Path defaults to "/"; a missing name is rendered as "null" by the template.
     */
    private fun cookieIdentity(node: ObjectNode): String = "${getStringField(node, "name")}\n${getStringField(node, "path") ?: "/"}"
}
