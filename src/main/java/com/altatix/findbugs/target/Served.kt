package com.altatix.findbugs.target

/**
 * The outcome of asking to be served: either go ahead, with whatever is known
 * about the runner and server, or a refusal with its reason. Absent fields
 * stay null.
 */
sealed interface Served {
  /**
   * A bare Go() proceeds with neither runner nor server known.
   */
  data class Go(val runner: String? = null, val server: String? = null) : Served

  /**
   * Not served, and why.
   */
  data class Refused(val reason: String) : Served
}
