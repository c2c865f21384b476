package com.altatix.findbugs.target

/**
 * A server running on this machine. [program] is the process that bound the
 * port, [folder] and [runner] the project and the script that serve it, each
 * absent when not known. [page] is whether the thing actually answered, and
 * [stack] what it was recognized as.
 */
data class LocalApp(
  val url: String,
  val port: Int,
  val program: String? = null,
  val folder: String? = null,
  val runner: String? = null,
  val here: Boolean = false,
  val page: Boolean = false,
  val stack: String? = null,
)
