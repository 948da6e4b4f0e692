/*
 * The schema of one AsyncAPI message: its name, header and payload patterns, its examples and,
 * when declared, its correlation id. Matches received messages against the schema, reads and
 * compares correlation ids, and builds the message to send from an example or from the schema.
 */
package io.ralraro.async.core.message

import io.ralraro.async.core.internal.message.OperationInfo
import io.ralraro.async.core.internal.pattern.binary.BinaryCodec
import io.ralraro.core.Resolver
import io.ralraro.core.Result
import io.ralraro.core.pattern.HasFailure
import io.ralraro.core.pattern.HasValue
import io.ralraro.core.pattern.JSONObjectPattern
import io.ralraro.core.pattern.Pattern
import io.ralraro.core.pattern.ReturnValue
import io.ralraro.core.pattern.resolvedHop
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.Value

data class MessagePattern(
    val name: String,
    val headerPattern: Pattern,
    val pattern: Pattern,
    val examples: List<Example> = emptyList(),
    private val correlatedMessage: CorrelatedMessage? = null,
    val description: String = ""
) {
    val bodyPattern: Pattern get() = pattern

    fun pattern(): Pattern = pattern

    fun messageType(): String = name

    fun isBinary(): Boolean = pattern is BinaryCodec

    fun getCorrelatedMessage(): CorrelatedMessage? = correlatedMessage

    fun findExample(name: String): Example? = examples.firstOrNull { it.name == name }

    fun match(messageValue: MessageValue, resolver: Resolver): Result = matches(messageValue, resolver)

    /**
     * Headers and payload are matched against their patterns; with an example, a declared
     * correlation id must also equal the example's.
     */
    fun matches(messageValue: MessageValue, resolver: Resolver, example: Example? = null): Result {
        val message = messageValue.withPattern(this)
        val headerResult = if (resolvedHop(headerPattern, resolver) is JSONObjectPattern)
            headerPattern.matches(message.parseHeaders(headerPattern, resolver), resolver)
        else Result.Success()
        val payloadResult = pattern.matches(message.payload, resolver)
        val correlationResult = example?.let { extractCorrelationId(it.messageValue, resolver) }
            ?.withDefault(null) { it }
            ?.let { matchCorrelationId(it, message, resolver) }
        return Result.fromFailures(listOfNotNull(
            (headerResult as? Result.Failure)?.breadCrumb("headers"),
            (payloadResult as? Result.Failure)?.breadCrumb("payload"),
            correlationResult as? Result.Failure
        ))
    }

    /**
     * Matches the schema and, when enabled and an example is given, also the example's payload
     * values.
     */
    fun validate(messageValue: MessageValue, resolver: Resolver, example: Example?, validateValues: Boolean): Result {
        val result = matches(messageValue, resolver)
        if (!result.isSuccess() || !validateValues || example == null) return result
        val expected = example.messageValue.withPattern(this).payload
        val actual = messageValue.withPattern(this).payload
        if (expected.toStringLiteral() == actual.toStringLiteral()) return result
        return Result.Failure("Expected the payload of example ${example.toDisplayString()}: ${expected.toStringLiteral()}, but received: ${actual.toStringLiteral()}")
            .breadCrumb("payload")
    }

    /** Null when the message declares no correlation id. */
    fun extractCorrelationId(messageValue: MessageValue, resolver: Resolver): ReturnValue<Value>? {
        val info = correlatedMessage?.getCorrelation()?.getOperationInfo() ?: return null
        val message = messageValue.withPattern(this)
        val headers = runCatching { message.parseHeaders(headerPattern, resolver) }
            .getOrElse { JSONObjectValue(message.headers.mapValues { (_, value) -> ValueFactory.fromString(value.toString()) }) }
        return info.valueIn(headers, message.payload)?.let { HasValue(it) }
            ?: HasFailure("No correlation id found at '${info.location}'")
    }

    /** Null when the message declares no correlation id; otherwise whether the id equals [value]. */
    fun matchCorrelationId(value: Value, messageValue: MessageValue, resolver: Resolver): Result? {
        val location = correlatedMessage?.getCorrelation()?.getOperationInfo()?.location ?: return null
        val actual = extractCorrelationId(messageValue, resolver)?.withDefault(null) { it }
        if (actual?.toStringLiteral() == value.toStringLiteral()) return Result.Success()
        return Result.Failure("Expected correlation id ${value.toStringLiteral()} at '$location', but found ${actual?.toStringLiteral() ?: "none"}")
    }

    /**
     * The example's message, or one generated from the schema, on [channelName]; a given [value] is
     * written at the correlation id's place.
     */
    fun toMessageValue(resolver: Resolver, channelName: String, example: Example?, value: Value?): MessageValue {
        val base = example?.messageValue ?: MessageValue(
            headers = (headerPattern.generate(resolver) as? JSONObjectValue)?.jsonObject
                ?.mapValues { (_, header) -> header.toStringLiteral() }.orEmpty(),
            payload = pattern.generate(resolver)
        )
        val message = base.copy(topic = channelName)
        val info = correlatedMessage?.getCorrelation()?.getOperationInfo()
        if (value == null || info == null) return message
        return when (info.source) {
            OperationInfo.Source.HEADER ->
                message.copy(headers = message.headers + (info.path.firstOrNull().orEmpty() to value.toStringLiteral()))
            OperationInfo.Source.PAYLOAD ->
                message.copy(payload = info.writeInto(message.withPattern(this).payload, value))
        }
    }
}
