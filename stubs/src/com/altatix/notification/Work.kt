/*
 * Stand-in for the maker's notification types: plain data.
 */
package com.altatix.notification

import java.util.UUID

/** A piece of work the app shows while it runs. */
data class Work(val kind: String, val name: String, val tool: String? = null, val link: Link? = null)

/** What a notification points back to. */
data class Link(val id: String) {
    companion object {
        /** A new link of its own. */
        fun create(): Link = Link(UUID.randomUUID().toString())
    }
}
