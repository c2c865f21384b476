package app.runner

/** Turns a failure into the sentence a person reads. */
object ErrorFactory {
    /**
     * The message of a [CheckException], else what [ErrorTranslator] makes of the message, else the
     * message itself, else [fallback].
     */
    fun messageOf(e: Throwable, fallback: String): String {
        if (e is CheckException) return e.message
        val message = e.message?.takeIf { it.isNotBlank() } ?: return fallback
        return ErrorTranslator.explain(message) ?: message
    }
}
