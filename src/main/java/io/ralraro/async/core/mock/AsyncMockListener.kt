/*
 * Receives an event for each message a mock handles, and the helper that notifies a list of
 * listeners so that one failing listener neither stops the others nor the mock's subscriber.
 */
package io.ralraro.async.core.mock

import io.ralraro.async.core.consoleLogWithTag
import io.ralraro.async.core.ExecutionMode

fun interface AsyncMockListener {
    fun onEvent(event: AsyncMockEvent)
}

/**
 * Calls action for every listener in order; an exception from one listener is logged and the
 * next listener is still called.
 */
fun List<AsyncMockListener>.onEach(action: (AsyncMockListener) -> Unit) {
    forEach { listener ->
        runCatching { action(listener) }.onFailure {
            consoleLogWithTag("A mock listener failed while handling an event: ${it.message}", ExecutionMode.MOCK)
        }
    }
}
