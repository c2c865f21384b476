/*
 * Appends each line to a shared StringBuilder and sends the same line, ending in a newline, to a
 * suspending callback.
 */
package com.altatix.findbugs.run

internal class LineSink(private val builder: StringBuilder, private val lineSink: suspend (String) -> Unit) {
    suspend infix fun appendLine(line: String) {
        this.builder.append(line).append('\n')
        this.lineSink(line + "\n")
    }
}
