package com.altatix.findbugs.engine

import com.altatix.findbugs.suite.SpecHeader

/**
 * A test the app can run: a saved spec, an unsaved draft, or a set of project files.
 */
sealed interface TestRef {
  val label: String

  /** A saved spec, by its path. */
  data class Saved(val path: String) : TestRef {
    override val label get() = path
  }

  /** An unsaved spec, by its source. */
  data class Draft(val source: String) : TestRef {
    /**
     * A draft with a header comment is labelled as a Playwright spec.
     */
    override val label get() =
      if (SpecHeader.hasHeaderComment(source)) "draft.pw.ts" else "draft.yaml"
  }

  /** A set of spec files. */
  data class Project(val files: List<String>) : TestRef {
    /**
     * For ["a", "b", "c"] this gives "a and 2 more"; an empty list gives "".
     */
    override val label get() = files.firstOrNull().orEmpty().let { first ->
      if (files.size > 1) "$first and ${files.size - 1} more" else first
    }
  }

  /** Decides which files are specs. */
  companion object SpecFileMatcher {
    fun isPlaywrightSpec(path: String): Boolean {
      val lower = path.lowercase()
      // The suffix check ignores case, but the ".playwright/" prefix check does not.
      return lower.endsWith(".pw.ts") ||
        (path.startsWith(".playwright/") && SpecHeader.isTypeScriptFile(path))
    }

    fun isYamlSpec(path: String): Boolean {
      val lower = path.lowercase()
      return lower.endsWith(".yaml") || lower.endsWith(".yml")
    }
  }
}
