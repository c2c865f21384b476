package app.runner

import com.altatix.findbugs.CheckEvent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ChannelResult

/**
 * Receives the next event from [channel]; once the channel is closed the result reports
 * the closure instead of an event.
 */
internal class ReceiveEvent(
    private val channel: Channel<CheckEvent>,
) {
    /**
     * On a closed channel, receiveCatching returns a closed result instead of throwing.
     */
    suspend fun run(scope: CoroutineScope): ChannelResult<CheckEvent> = channel.receiveCatching()
}
