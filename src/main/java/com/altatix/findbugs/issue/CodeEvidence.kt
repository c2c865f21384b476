/*
 * Points a piece of evidence at a file, with an optional line number and note.
 */
package com.altatix.findbugs.issue

data class CodeEvidence(
    val file: String = "",
    val line: Int? = null,
    val note: String? = null
)
