/*
 * Points to a requirement by id, optionally with a quoted passage and title.
 */
package com.altatix.findbugs.requirement

data class RequirementRef(
  val id: String = "",
  val quote: String? = null,
  val title: String? = null,
)
