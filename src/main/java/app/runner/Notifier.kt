package app.runner

import com.altatix.notification.Work

/** Shows the app's work on its console: a line when a piece starts, ends or fails. */
class Notifier(private val print: (String) -> Unit = ::println) {
    /** Starts showing [work]; the task it returns says how it ended. */
    fun begin(work: Work): AppTask {
        print("${work.name}: started.")
        return AppTask(work, print)
    }

    companion object {
        /** The notifier that prints on the app's console. */
        fun default(): Notifier = Notifier()
    }
}

/** A piece of work being shown. */
class AppTask(private val work: Work, private val print: (String) -> Unit) {
    /** The work ended well. */
    fun done(message: String) = print("${work.name}: $message")

    /** The work failed. */
    fun fail(message: String) = print("${work.name} failed: $message")

    /** The work is over; nothing more is shown of it. */
    fun finish() = Unit
}
