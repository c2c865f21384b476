package com.altatix.findbugs.target

/**
 * What owns a port. [Nobody] means the port was found free. [Program] describes
 * the process holding it; [cwd] may be absent.
 */
sealed interface Listening {
  /**
   * Not looked for.
   */
  data object Unknown : Listening
  /**
   * Unlike Unknown, this means the port was checked and found free.
   */
  data object Nobody : Listening
  data class Program(val pid: Long, val command: String, val cwd: String?, val ancestors: List<Long>) : Listening
}
