/*
 * Describes one async operation: its direction, the channel it uses, its message pattern, an
 * optional example and optional hook specs. Most accessors delegate to the message pattern.
 * resolve builds a concrete message value for the channel address from the pattern, the stored
 * example and an optional supplied value, and decodes the payload when the pattern is binary. The
 * summary and info come from the pattern's correlated message and are null when that message or
 * its correlation is absent.
 */
package io.ralraro.async.core.exchange2

import io.ralraro.async.core.message.Example
import io.ralraro.async.core.message.MessagePattern
import io.ralraro.async.core.message.MessageValue
import io.ralraro.async.core.internal.message.OperationInfo
import io.ralraro.async.core.internal.pattern.binary.BinaryCodec
import io.ralraro.async.core.spec.HookSpec
import io.ralraro.async.core.asyncapi.model.Channel
import io.ralraro.core.Resolver
import io.ralraro.core.pattern.Pattern
import io.ralraro.core.value.Value

data class Operation(
    val name: String,
    val action: Action,
    val channel: Channel,
    val messagePattern: MessagePattern,
    val messageExample: Example? = null,
    val operationId: String = "",
    val sideEffectCheck: HookSpec? = null,
    val ralraroTrigger: HookSpec? = null
) {
    /**
     * Read once at construction from the channel's address. Because copy builds a new instance, a
     * replaced channel updates it.
     */
    val channelName: String = channel.address
    val messageDescription: String get() = messagePattern.description
    val messageExamples: List<Example> get() = messagePattern.examples

    /**
     * The parameter shadows the operation's own name property. The lookup is done by the message
     * pattern.
     */
    fun findExample(name: String): Example? {
        return messagePattern.findExample(name)
    }

    // Binary messages additionally get their payload decoded with the message's pattern.
    fun resolve(resolver: Resolver, value: Value? = null): MessageValue {
        val messageValue = messagePattern.toMessageValue(resolver, channelName, messageExample, value)
        // The cast relies on a binary pattern being a BinaryCodec and throws ClassCastException if
        // it is not.
        if (messagePattern.isBinary()) return messageValue.withDecodedPayload(messagePattern.pattern as BinaryCodec)
        return messageValue
    }

    fun getPattern(): Pattern = messagePattern.pattern
    fun getBodyPattern(): Pattern = messagePattern.bodyPattern
    fun getOperationSummary(): String? = messagePattern.getCorrelatedMessage()?.getCorrelation()?.getSummary()
    fun getOperationInfo(): OperationInfo? = messagePattern.getCorrelatedMessage()?.getCorrelation()?.getOperationInfo()
}
