/*
 * What a mock tells its listeners about one received message: the request, the reply it
 * published (null when the operation has no reply or the message was rejected), the operation
 * exchange it matched, and the errors that made it invalid.
 */
package io.ralraro.async.core.mock

import io.ralraro.async.core.errors.MismatchErrorException
import io.ralraro.async.core.exchange2.OperationExchange
import io.ralraro.async.core.message.MessageValue

data class AsyncMockEvent(
    val requestMessage: MessageValue,
    val responseMessage: MessageValue? = null,
    val operationExchange: OperationExchange? = null,
    val errors: List<String> = emptyList()
) {
    companion object {
        fun from(
            requestMessage: MessageValue,
            responseMessage: MessageValue?,
            operationExchange: OperationExchange?
        ): AsyncMockEvent = AsyncMockEvent(requestMessage, responseMessage, operationExchange)

        /**
         * A mismatch carries its summary followed by each mismatch it found; any other error
         * carries its message, or its type when it has none.
         */
        fun fromException(message: MessageValue, exception: Throwable): AsyncMockEvent {
            val errors = when (exception) {
                is MismatchErrorException -> listOf(exception.message) + exception.mismatchErrors
                else -> listOf(exception.message ?: exception.javaClass.name)
            }
            return AsyncMockEvent(requestMessage = message, errors = errors)
        }
    }
}
