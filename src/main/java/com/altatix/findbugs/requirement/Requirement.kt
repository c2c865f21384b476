/*
 * Holds one requirement; all fields default, so it needs no arguments.
 */
package com.altatix.findbugs.requirement

data class Requirement(
  val id: String = "",
  val title: String = "",
  val file: String? = null,
  val text: String? = null,
  val addedAt: Long = 0,
)
