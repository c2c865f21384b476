package app.runner

/** Settings read when a run starts. */
object IoStatus {
    /** How many times a failed web test is tried again: the setting `FIND_BUGS_RETRIES`, else 0. */
    fun retryCount(): Int = System.getenv("FIND_BUGS_RETRIES")?.toIntOrNull()?.coerceIn(0, 5) ?: 0
}
