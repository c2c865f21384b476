package com.altatix.findbugs.step

import java.io.StringReader
import org.yaml.snakeyaml.LoaderOptions
import org.yaml.snakeyaml.Yaml
import org.yaml.snakeyaml.constructor.SafeConstructor
import org.yaml.snakeyaml.error.YAMLException
import org.yaml.snakeyaml.nodes.MappingNode
import org.yaml.snakeyaml.nodes.Node
import org.yaml.snakeyaml.nodes.NodeTuple
import org.yaml.snakeyaml.nodes.ScalarNode
import org.yaml.snakeyaml.nodes.SequenceNode

/**
 * Extracts the line numbers of all steps in a Maestro flow YAML.
 *
 * A Maestro flow has the shape:
 *
 * ```yaml
 * appId: ...
 * onFlowStart:
 *   - runScript: hook.js
 * onFlowComplete:
 *   - runFlow: cleanup.yaml
 * ---
 * - tapOn: ...
 * - inputText: ...
 * ```
 *
 * When the first document is a mapping, its optional `onFlowStart` and
 * `onFlowComplete` lists give [start] and [complete], and the second
 * document's sequence gives [main]; otherwise the first document is the
 * step sequence.
 *
 * The parser uses SnakeYAML's `Yaml.composeAll(StringReader)` (SafeConstructor)
 * so each node's `startMark.line` can be read.
 */
data class FlowSteps(
  val start: List<Int> = emptyList(),
  val main: List<Int> = emptyList(),
  val complete: List<Int> = emptyList(),
) {
  /** Flat list in source order: start hooks, main steps, complete hooks. */
  val lines: List<Int> get() = start + main + complete

  companion object {
    /**
     * Returns null when the text is not valid YAML, including duplicate keys, or when no step
     * sequence is found.
     */
    fun parse(text: String): FlowSteps? {
      // Duplicate keys are rejected as a parse error.
      val options = LoaderOptions().apply { setAllowDuplicateKeys(false) }
      val docs = try {
        // Only loading checks duplicate keys, so every document is loaded first.
        Yaml(SafeConstructor(options)).loadAll(text).toList()
        // composeAll is lazy, so toList forces every document to parse inside the try and
        // later-document errors are caught too.
        Yaml(SafeConstructor(options)).composeAll(StringReader(text)).toList()
      } catch (_: YAMLException) {
        return null
      }
      val header = docs.firstOrNull() as? MappingNode
      // With a header mapping, a missing or non-sequence second document returns null rather than
      // an empty main list.
      val main = (if (header != null) docs.getOrNull(1) else docs.firstOrNull()) as? SequenceNode
        ?: return null
      return FlowSteps(
        start = findLinesForKey(header, "onFlowStart"),
        main = main.toLines(),
        complete = findLinesForKey(header, "onFlowComplete"),
      )
    }

    private fun findLinesForKey(node: MappingNode?, key: String): List<Int> {
      // Only scalar keys match and the first match wins; a non-list hook value yields no lines.
      val seq = node?.value?.firstOrNull { tuple: NodeTuple -> ((tuple.keyNode as? ScalarNode)?.value == key) }
        ?.valueNode as? SequenceNode
      return seq?.toLines() ?: emptyList()
    }

    private fun SequenceNode.toLines(): List<Int> =
      value.map { it.lineOf() }

    /**
     * Marks are 0-based, so a step on the third text line reports 3.
     */
    private fun Node.lineOf(): Int = startMark.line + 1
  }
}
