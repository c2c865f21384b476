package app.runner

/** A program a job needs is missing or could not be installed; [code] is the HTTP status to answer with. */
class InstallFailure(val code: Int, override val message: String) : Exception(message)
