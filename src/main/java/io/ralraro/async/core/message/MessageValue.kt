/*
 * Represents one async message (headers, a payload value, a topic and report metadata) and matches
 * it against message patterns or operation exchanges, throwing a descriptive exception when
 * nothing fits. The payload helpers convert between binary bytes, UTF-8 text and codec output, and
 * `withPattern` rewrites the payload into the form the matched schema expects. The companion
 * builds instances from externalised example payloads and from AsyncAPI v2 or v3 message examples.
 * `toPrettyString` renders the message for logs, using `Timestamps.now()` and the key names in
 * `PrettyPrintMetadata`.
 */
package io.ralraro.async.core.message

import com.asyncapi.v2._6_0.model.channel.message.MessageExample as V2MessageExample
import com.asyncapi.v3._0_0.model.channel.message.MessageExample as V3MessageExample

import io.ralraro.async.core.ExecutionMode
import io.ralraro.async.core.asString
import io.ralraro.async.core.consoleLogWithTag
import io.ralraro.async.core.withTag
import io.ralraro.async.core.constants.newLine
import io.ralraro.async.core.errors.MismatchErrorException
import io.ralraro.async.core.example.ExternalisedExamplePayload
import io.ralraro.async.core.exchange2.Operation
import io.ralraro.async.core.exchange2.OperationExchange
import io.ralraro.async.core.internal.pattern.binary.BinaryCodec
import io.ralraro.core.Resolver
import io.ralraro.core.Result
import io.ralraro.core.log.logger
import io.ralraro.core.pattern.ContractException
import io.ralraro.core.pattern.HasFailure
import io.ralraro.core.pattern.HasValue
import io.ralraro.core.pattern.JSONObjectPattern
import io.ralraro.core.pattern.Pattern
import io.ralraro.core.pattern.ReturnValue
import io.ralraro.core.pattern.parsedJSON
import io.ralraro.core.pattern.resolvedHop
import io.ralraro.core.value.BinaryValue
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.Value

/**
 * Instances are never changed in place: the `with*` methods return copies that differ only in
 * their payload.
 */
data class MessageValue(
    val headers: Map<String, Any>,
    val payload: Value,
    val topic: String = "",
    val metadataForReport: Map<String, Any> = emptyMap()
) {

    /**
     * Only the presence of the key decides this; the value stored under it is ignored.
     */
    fun isEmptyMessage(): Boolean = metadataForReport.containsKey("emptyMessage")

    /**
     * Returns the first matching pattern in list order. Every pattern is still evaluated, because
     * the failures are needed if none match. An empty list always throws.
     */
    fun matchMessage(
        messages: List<MessagePattern>,
        resolver: Resolver,
        mode: ExecutionMode,
        example: String? = null
    ): MessagePattern {
        val patternResults: List<ReturnValue<MessagePattern>> = messages.map { messagePattern ->
            val result = messagePattern.matches(this, resolver)
            if (result.isSuccess())
                HasValue(messagePattern)
            else {
                // Each failure names the pattern's message type and carries its full report, so
                // the combined error shows why every candidate was rejected.
                val mismatchMessage = """When matched against the message type '${messagePattern.messageType()}', encountered these errors:$newLine${result.reportString()}"""
                HasFailure(Result.Failure(mismatchMessage), mismatchMessage)
            }
        }

        val messagePattern: MessagePattern? =
             patternResults.filterIsInstance<HasValue<MessagePattern>>().firstOrNull()?.value

        if (messagePattern != null) return messagePattern

        val failureMessages = patternResults.filterIsInstance<HasFailure<MessagePattern>>()
            .joinToString(newLine) { it.message }

        // With an example name, the error lists each pattern's failure. Without one, only the
        // message itself is printed and the collected failures are dropped.
        val message = when {
            example != null -> {
                "Invalid example '$example'. Please provide a schema valid example. Reason/s:$newLine$failureMessages"
            }
            else -> {
                "No matching pattern found for message:$newLine$this"
            }
        }

        // Only TEST mode also logs the message to the console; every mode throws.
        if (mode == ExecutionMode.TEST) {
            consoleLogWithTag(message, mode)
        }

        throw ContractException(withTag(message, mode))
    }

    /**
     * Keeps the exchanges whose operation channel equals this message's topic, then those whose
     * schema accepts the message together with the operation's example. The mapper is called
     * several times per exchange.
     */
    fun selectMatchingMessage(
        exchanges: List<OperationExchange>,
        resolver: Resolver,
        operationMapper: (OperationExchange) -> Operation
    ): OperationExchange {
        // Filled as a side effect of the filter below, so it only holds reasons for exchanges on
        // the same topic.
        val mismatchReasons = mutableListOf<String>()

        val exchangesWithSameTopic: List<OperationExchange> = exchanges.filter { operationMapper(it).channelName == topic }

        val compatibleExchanges: List<OperationExchange> = exchangesWithSameTopic.filter { exchange ->
            val operation = operationMapper(exchange)
            val result: Result = operation.messagePattern.matches(
                this,
                resolver,
                operation.messageExample
            )

            if (!result.isSuccess()) {
                mismatchReasons.add("The message did not match the schema of '${operation.name}', Reason:$newLine${result.reportString()}")
            }

            result.isSuccess()
        }

        // If no exchange shares the topic, this still throws, with an empty reasons list.
        if (compatibleExchanges.isEmpty()) {
            throw MismatchErrorException("No match found for the message received on the topic '$topic'.", mismatchReasons)
        }

        // Prefers an exchange that has an example. If A (no example) and B (with example) both
        // match, B is returned even though A comes first.
        return compatibleExchanges.firstOrNull { operationMapper(it).messageExample != null } ?: compatibleExchanges.first()
    }

    /**
     * Binary payloads are read as UTF-8 text; any other value uses its string literal.
     */
    fun payloadAsString(): String {
        return when (payload) {
            is BinaryValue -> String(payload.byteArray, Charsets.UTF_8)
            else -> payload.toStringLiteral()
        }
    }

    /**
     * A non-binary payload becomes the UTF-8 bytes of its string form.
     */
    fun payloadAsBytes(): ByteArray {
        return when (payload) {
            is BinaryValue -> payload.byteArray
            else -> payloadAsString().toByteArray(Charsets.UTF_8)
        }
    }

    /**
     * Binary bytes are turned into text by the codec's `encode`; non-binary payloads are returned
     * as their literal.
     */
    fun decodePayload(codec: BinaryCodec): String {
        return when (payload) {
            is BinaryValue -> codec.encode(payload.byteArray)
            else -> payloadAsString()
        }
    }

    fun headersAsStrings(): Map<String, String> = headers.mapValues { it.value.asString() }

    fun toPrettyString(
        includeTimestamp: Boolean = true,
        metadata: PrettyPrintMetadata = PrettyPrintMetadata()
    ): String {
        val builder = StringBuilder()
        // Destructuring follows the constructor order: timestamp key, payload key, headers key.
        val (tsKey, payloadKey, headersKey) = metadata

        if (includeTimestamp) builder.append("$tsKey: ${Timestamps.now()}$newLine")

        // Pretty-print JSON payloads; fallback to raw string for non-JSON
        val payloadStr = runCatching { parsedJSON(payloadAsString()).toStringLiteral() }
            .getOrElse { payloadAsString() }
        builder.append("$payloadKey: $payloadStr$newLine")
        // Headers use the map's default `toString`, and no trailing newline is added.
        builder.append("$headersKey: $headers")
        return builder.toString()
    }

    fun withPattern(messagePattern: MessagePattern): MessageValue {
        val pattern = messagePattern.pattern()
        // If the schema is itself a binary codec, the payload becomes codec text and is re-parsed.
        // Other binary payloads are re-parsed from UTF-8 text, and non-binary payloads are kept.
        val decodedPayload = if (pattern is BinaryCodec) {
            ValueFactory.fromString(decodePayload(pattern))
        } else if (payload is BinaryValue) {
            ValueFactory.fromString(String(payload.byteArray, Charsets.UTF_8))
        } else payload

        return copy(payload = decodedPayload)
    }

    fun withDecodedPayload(codec: BinaryCodec): MessageValue {
        // A non-binary payload is first converted to the UTF-8 bytes of its string form, then
        // handed to the codec.
        return copy(payload = codec.decode(payloadAsBytes()))
    }

    fun parseHeaders(messagePattern: Pattern, resolver: Resolver): JSONObjectValue {
        // Resolves one reference hop. The result must be an object pattern, otherwise `require`
        // throws IllegalArgumentException.
        val pattern = resolvedHop(messagePattern, resolver)
        require(pattern is JSONObjectPattern) { "Headers pattern must be a JSON object" }
        return JSONObjectValue(headers.mapValues { (key, value) ->
            runCatching {
                // Headers with a schema entry are parsed from their string form. Keys the schema
                // does not know fall back to plain string parsing.
                pattern.patternForKey(key)?.parse(value.toString(), resolver) ?: ValueFactory.fromString(value.toString())
            }.getOrElse {
                // A parse failure is only logged at debug level and falls back to plain parsing,
                // so a bad header never makes the whole call fail.
                logger.debug(it, "Failed to parse message header $key")
                ValueFactory.fromString(value.toString())
            }
        })
    }

    companion object MessageValueFactory {
        fun fromExternalisedPayload(examplePayload: ExternalisedExamplePayload?): MessageValue? {
            // A null input gives null. Report metadata stays empty.
            return examplePayload?.let {
                MessageValue(
                    headers = it.headers,
                    payload = ValueFactory.fromString(it.payload.asString()),
                    topic = it.topic,
                )
            }
        }

        fun fromMessageExample(messageExample: V3MessageExample): MessageValue {
            // A missing payload or headers become empty maps, and the topic is left at its empty
            // default.
            val payload = messageExample.payload ?: emptyMap<String, Any>()
            val headers = messageExample.headers ?: emptyMap<String, Any>()
            return MessageValue(headers, ValueFactory.fromString(payload.asString()))
        }

        /**
         * Builds the message the same way as the v3 overload.
         */
        fun fromMessageExample(messageExample: V2MessageExample): MessageValue {
            val payload = messageExample.payload ?: emptyMap<String, Any>()
            val headers = messageExample.headers ?: emptyMap<String, Any>()
            return MessageValue(headers, ValueFactory.fromString(payload.asString()))
        }

        /**
         * Takes the topic first and reorders the arguments into the constructor's positional
         * order.
         */
        fun create(
            topic: String,
            headers: Map<String, Any>,
            payload: Value,
            metadataForReport: Map<String, Any> = emptyMap()
        ): MessageValue = MessageValue(headers, payload, topic, metadataForReport)
    }
}
