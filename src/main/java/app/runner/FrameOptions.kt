package app.runner

import com.altatix.automator.spec.ScreenFrame
import kotlinx.coroutines.flow.Flow

/** The screencast of the page of the browser whose DevTools answer on [port]. */
class FrameOptions(private val port: Int) {
    /** Each new picture of the page's screen, with its address; ends when the browser closes. */
    fun frames(): Flow<ScreenFrame> = TODO("issue 7: playwright")
}
