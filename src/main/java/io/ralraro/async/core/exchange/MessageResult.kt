/*
 * Pairs an optional message with the Result of checking it and the protocol it travelled on, and
 * leaves success and report text to that Result.
 */
package io.ralraro.async.core.exchange

import io.ralraro.async.core.constants.AsyncProtocol
import io.ralraro.async.core.message.MessagePattern
import io.ralraro.async.core.message.MessageValue
import io.ralraro.core.Result

data class MessageResult(
    val message: MessageValue?,
    val result: Result,
    val protocol: AsyncProtocol
) {
    val isSuccess: Boolean get() = result.isSuccess()

    fun reportString(): String = result.reportString()

    fun resolveMessage(pattern: MessagePattern): MessageResult {
        return copy(message = message?.withPattern(pattern))
    }

    companion object {
        fun create(
            message: MessageValue?,
            result: Result,
            protocol: AsyncProtocol,
            pattern: MessagePattern? = null
        ): MessageResult {
            // With no pattern the message is kept as it is. A null message stays null either way,
            // as it does in resolveMessage.
            val updatedMessage = pattern?.let { message?.withPattern(it) } ?: message
            return MessageResult(updatedMessage, result, protocol)
        }
    }
}
