/*
 * Describes one text edit in a file as a pair: the text to find and its replacement.
 */
package com.altatix.findbugs.issue

data class FixEdit(
    val file: String = "",
    val find: String = "",
    val replace: String = ""
)
