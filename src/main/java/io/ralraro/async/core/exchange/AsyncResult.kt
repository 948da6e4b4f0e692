/*
 * Wraps the outcome of checking one async exchange: an optional result for the primary message, an
 * optional result for its reply, the matched operation exchange and a duration. Success is the
 * conjunction of both message results. The failure text is built only from the results that
 * failed. toResult reattaches the operations' message patterns through resolve before turning the
 * failure text into a Result.
 */
package io.ralraro.async.core.exchange

import io.ralraro.async.core.constants.newLine
import io.ralraro.async.core.exchange2.OperationExchange
import io.ralraro.async.core.message.MessageValue
import io.ralraro.core.Result

data class AsyncResult(
    val actualMessageResult: MessageResult? = null,
    val actualReplyMessageResult: MessageResult? = null,
    val operationExchange: OperationExchange?,
    val duration: Long
) {

    /**
     * Computed in the constructor rather than as getters, so each copy made by resolve recomputes
     * them from the new results.
     */
    val actualMessage: MessageValue? = actualMessageResult?.message
    val actualReplyMessage: MessageValue? = actualReplyMessageResult?.message
    /**
     * The set collapses duplicates, so a primary and reply on the same protocol yield one entry,
     * and absent results add nothing.
     */
    val protocols: Set<String> get() = setOfNotNull(actualMessageResult?.protocol?.value, actualReplyMessageResult?.protocol?.value)
    val operationId: String? get() = operationExchange?.operation?.operationId

    /**
     * Elvis binds tighter than &&, so a missing result counts as true: with both results null the
     * exchange is a success.
     */
    val isSuccess: Boolean
        get() = actualMessageResult?.isSuccess ?: true && actualReplyMessageResult?.isSuccess ?: true

    val reportText: String
        get() {
            val builder = StringBuilder()
            if (actualMessageResult?.isSuccess == false) builder.append("${actualMessageResult.reportString()}$newLine")
            if (actualReplyMessageResult?.isSuccess == false) builder.append("${actualReplyMessageResult.reportString()}$newLine")
            return builder.toString()
        }

    // Attaches the message patterns of the exchange's operations to the actual messages.
    fun resolve(): AsyncResult {
        if (operationExchange == null) return this

        val (operation, secondaryOperation) = operationExchange

        val actualMessage = this.actualMessageResult?.resolveMessage(operation.messagePattern)
        // When the exchange has no secondary operation, the reply result is kept as it is.
        val actualReplyMessage = secondaryOperation?.let { this.actualReplyMessageResult?.resolveMessage(it.messagePattern) } ?: this.actualReplyMessageResult

        return copy(actualMessageResult = actualMessage, actualReplyMessageResult = actualReplyMessage)
    }

    fun toResult(): Result = if (isSuccess) Result.Success() else Result.Failure(resolve().reportText)
}
