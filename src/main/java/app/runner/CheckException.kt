package app.runner

/**
 * A failure carrying an explicit status code alongside its message.
 */
class CheckException(val code: Int, override val message: String) : RuntimeException(message)
