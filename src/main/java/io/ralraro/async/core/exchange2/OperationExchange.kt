/*
 * Pairs an AsyncAPI operation with an optional reply operation and derives from them a readable
 * description, the channels involved and which interaction shape the pair has. The companion
 * extensions collect channel names across a list of exchanges. They split them into channels the
 * exchanges receive on and channels the exchanges end up sending to.
 */
package io.ralraro.async.core.exchange2

import io.ralraro.async.core.ExecutionMode
import io.ralraro.async.core.message.Example
import java.io.File

data class OperationExchange(
    val operation: Operation,
    val replyOperation: Operation? = null,
    val executionMode: ExecutionMode,
    internal val specFile: File,
) {
    fun describe(): String = buildString {
        // Any reply operation selects the request-reply wording, whatever the two actions are,
        // while isRequestReply is stricter and also checks for RECEIVE followed by SEND.
        val action = if(replyOperation != null) {
            "Upon receiving a message on '${operation.channelName}' channel, should send a message on '${replyOperation.channelName}' channel"
        } else {
            "Should ${operation.action} a message on '${operation.channelName}' channel"
        }

        append(action)

        if(operation.messageExample != null) {
            append(". Example: ${operation.messageExample?.toDisplayString()}")
        }
    }

    val example: Example?
        get() = operation.messageExample

    /**
     * The primary channel comes first and the reply channel second when present, so the list holds
     * one or two names.
     */
    val channelNames: List<String>
        get() = listOfNotNull(
            operation.channelName,
            replyOperation?.channelName
        )

    val direction: Action
        get() = operation.action

    val replyDirection: Action?
        get() = replyOperation?.action

    private fun mapDirection(operation: Operation): Action {
        return operation.action.forExecutionMode(executionMode)
    }

    val isRequestReply: Boolean
        get() = operation.action == Action.RECEIVE && replyOperation?.action == Action.SEND

    val isSendOnly: Boolean
        get() = operation.action == Action.SEND && replyOperation == null

    val isReceiveOnly: Boolean
        get() = operation.action == Action.RECEIVE && replyOperation == null

    companion object {
        /**
         * Destructuring takes only the primary operation, so reply channels are never included
         * here.
         */
        fun List<OperationExchange>.receiveChannelNames(): Set<String> = mapNotNull { (operation) ->
            when (operation.action) {
                Action.RECEIVE -> operation.channelName
                else -> null
            }
        }.toSet()

        /**
         * Receiving exchanges contribute their reply channel, or nothing if there is no reply, and
         * sending exchanges contribute their own channel. For example, a RECEIVE on 'in' with a
         * reply on 'out' yields 'out'.
         */
        fun List<OperationExchange>.targetChannelNames(): Set<String> = mapNotNull { (operation, replyOperation) ->
            when (operation.action) {
                Action.RECEIVE -> replyOperation?.channelName
                Action.SEND -> operation.channelName
            }
        }.toSet()

        fun List<OperationExchange>.allChannelNames(): Set<String> {
            // toSet drops duplicates when several exchanges share a channel.
            return flatMap { it.channelNames }.toSet()
        }
    }
}
