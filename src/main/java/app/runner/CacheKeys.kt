package app.runner

import java.net.URI

// Build the cache key for Sign-in configs (by name) and Address configs (by scheme and port).
object CacheKeys {
    fun signInKey(name: String): String = "sign-in:$name"

    // null when the URL does not parse or has no scheme.
    fun addressKey(url: String): String? {
        val uri: URI = runCatching { URI(url.trim()) }.getOrNull() ?: return null
        val scheme: String = uri.scheme?.lowercase() ?: return null

        // Use the real port, or the scheme default when none is given.
        val port: Int = if (uri.port > 0) uri.port else if (scheme == "https") 443 else 80
        return "address:$scheme:$port"
    }
}
