/*
 * Loads message examples written as JSON files and matches each one against the operation
 * exchanges of an AsyncAPI spec. Examples come from a "<spec name>_examples" folder beside the
 * spec and from the folder named by RALRARO_KAFKA_EXAMPLES_DIR; each file is parsed and must
 * have a receive or a send payload. An example is first narrowed to exchanges whose channels equal
 * its topics, then its payloads are matched against those exchanges' message patterns. The first
 * exchange that matches yields a new OperationExchange that carries the example's values.
 * Otherwise the collected failures are logged and returned. A correlation id mismatch in
 * request-reply examples is thrown rather than returned.
 */
package io.ralraro.async.core.example

import com.fasterxml.jackson.annotation.JsonAlias
import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.KotlinModule
import io.ralraro.async.core.ExecutionMode
import io.ralraro.async.core.config.SpecExecutionInfo
import io.ralraro.async.core.constants.newLine
import io.ralraro.async.core.consoleLogWarningWithTag
import io.ralraro.async.core.consoleLogWithTag
import io.ralraro.async.core.errors.MismatchErrorException
import io.ralraro.async.core.exchange2.Action
import io.ralraro.async.core.exchange2.Operation
import io.ralraro.async.core.exchange2.OperationExchange
import io.ralraro.async.core.message.Example
import io.ralraro.async.core.message.MessagePattern
import io.ralraro.async.core.message.MessageValue
import io.ralraro.async.core.spec.AsyncSpec
import io.ralraro.async.core.asyncapi.model.Channel
import io.ralraro.async.core.asyncapi.model.EXAMPLES_SUFFIX
import io.ralraro.async.core.withTag
import io.ralraro.core.Resolver
import io.ralraro.core.Result
import io.ralraro.core.pattern.ContractException
import io.ralraro.core.pattern.HasFailure
import io.ralraro.core.pattern.HasValue
import io.ralraro.core.pattern.ReturnValue
import io.ralraro.core.value.Value
import java.io.File

/**
 * Deserialized by Jackson, so "publish" is accepted as "receive" and "subscribe" as "send"; either
 * payload may be missing from the JSON, but parsing rejects an example that has neither.
 */
data class ExternalisedExample(
    @JsonProperty("name") val name: String,
    @JsonProperty("receive") @JsonAlias("publish") val receive: ExternalisedExamplePayload? = null,
    @JsonProperty("send") @JsonAlias("subscribe") val send: ExternalisedExamplePayload? = null
) {
    /**
     * Returns the same instance so it can be chained after deserialization; the tag added to the
     * message depends on the execution mode.
     */
    fun throwIfInvalidElseReturn(executionMode: ExecutionMode = ExecutionMode.NONE): ExternalisedExample {
        if (send == null && receive == null) {
            throw ContractException("Invalid example: '${this.name}'. The example should contain at least one of the send or receive messages".withTag(executionMode))
        }
        return this
    }

    /**
     * Builds an Operation only when this example has a receive payload and both the pattern and
     * the value are given, so a caller gets null rather than an operation with missing parts.
     */
    fun receiveOperation(
        messagePattern: MessagePattern?,
        messageValue: MessageValue?,
        operationId: String? = "",
        channel: Channel
    ): Operation? {
        // A null operationId becomes an empty string below, because Operation takes a non-null id.
        if (this.receive != null && messagePattern != null && messageValue != null) {
            return Operation(
                name = this.name,
                action = Action.RECEIVE,
                channel = channel,
                messagePattern = messagePattern,
                messageExample = Example(name = this.name, messageValue = messageValue),
                operationId = operationId ?: ""
            )
        }
        return null
    }

    /**
     * Mirrors receiveOperation for the send side; a null result lets request-reply matching build
     * an exchange without a reply operation.
     */
    fun sendOperation(
        messagePattern: MessagePattern?,
        messageValue: MessageValue?,
        operationId: String? = "",
        channel: Channel
    ): Operation? {
        if (this.send != null && messagePattern != null && messageValue != null) {
            return Operation(
                name = this.name,
                action = Action.SEND,
                channel = channel,
                messagePattern = messagePattern,
                messageExample = Example(name = this.name, messageValue = messageValue),
                operationId = operationId ?: ""
            )
        }
        return null
    }

    companion object {
        /**
         * The file name, not the example's own name, labels any loading error, because parsing may
         * fail before a name is read.
         */
        fun from(file: File, executionMode: ExecutionMode): ExternalisedExample {
            return parseExample(file.readText(), executionMode, file.name)
        }

        /**
         * The value is turned back into JSON text so that both entry points share the same parser
         * and the same error handling.
         */
        fun from(value: Value, executionMode: ExecutionMode, name: String): ExternalisedExample {
            return parseExample(value.toStringLiteral(), executionMode, name)
        }

        /**
         * Returns one Result per example name. Because associate keeps the last entry for a key,
         * two examples with the same name produce one entry.
         */
        fun validateExamples(
            specFile: File,
            examplesDirPath: String? = null,
            executionMode: ExecutionMode = ExecutionMode.NONE
        ): Map<String, Result> {
            // The property is set before the spec and the examples are loaded, under the same key
            // that loadExamplesFromEnvDir reads. It stays set for the rest of the JVM's life.
            examplesDirPath?.let { System.setProperty("RALRARO_KAFKA_EXAMPLES_DIR", it) }
            val feature = AsyncSpec.load(SpecExecutionInfo.from(specFile), executionMode).feature()
            val operationExchanges = feature.resolvedOperationExchanges
            val examples = loadAllExamples(specFile, executionMode)
            // A correlation id mismatch in a request-reply example is thrown by matchExample and
            // is not turned into a map entry, so it ends this whole call.
            return examples.associate { example ->
                when (val result = matchExample(feature.resolver, executionMode, operationExchanges, example)) {
                    is HasValue -> example.name to Result.Success()
                    is HasFailure -> example.name to result.failure
                    else -> example.name to Result.Failure("Invalid example '${example.name}'. Failed to find the reason for failure. Please check if the example is schema valid.")
                }
            }
        }

        /**
         * Any failure is rethrown as a ContractException naming the example, including the
         * missing-payload error from throwIfInvalidElseReturn and any Jackson error.
         */
        private fun parseExample(json: String, executionMode: ExecutionMode, name: String): ExternalisedExample {
            return try {
                ObjectMapper()
                    .registerModule(KotlinModule.Builder().build())
                    .readValue(json, ExternalisedExample::class.java)
                    .throwIfInvalidElseReturn(executionMode)
            } catch (e: Exception) {
                throw ContractException("Error while loading the example '$name':$newLine${e.message}".withTag(executionMode))
            }
        }

        fun loadAllExamples(specFile: File, executionMode: ExecutionMode): List<ExternalisedExample> {
            // Examples from the implicit folder come first, then those from the configured folder.
            // Duplicates are not removed, so when both point at the same folder every example
            // appears twice.
            return (loadExternalisedExamplesFromImplicitDir(specFile, executionMode) + loadExamplesFromEnvDir(executionMode))
        }

        internal fun loadExternalisedExamplesFromImplicitDir(
            specFile: File,
            executionMode: ExecutionMode
        ): List<ExternalisedExample> {
            // With no "<spec name>_examples" folder next to the spec, no examples are loaded from
            // this source and nothing is logged.
            val examplesDir = findExamplesDirectory(specFile) ?: return emptyList()
            consoleLogWithTag("Loading examples from externalised examples directory: ${examplesDir.name}", executionMode)
            return loadExamplesFromDir(examplesDir, executionMode)
        }

        private fun loadExamplesFromEnvDir(executionMode: ExecutionMode): List<ExternalisedExample> {
            val envKey = "RALRARO_KAFKA_EXAMPLES_DIR"
            val envDir = io.ralraro.async.core.constants.read(envKey)
            // A configured path that does not exist gives no examples; only the folder name is
            // logged, not its full path.
            if (!File(envDir).exists()) return emptyList()
            val examplesDir = File(envDir)
            consoleLogWithTag("Loading examples from externalised examples directory: ${examplesDir.name}", executionMode)
            return loadExamplesFromDir(examplesDir, executionMode)
        }

        /**
         * Both results default to success, so a caller passes only the side that failed. The
         * receive section is written first, and a blank line separates the sections only when both
         * fail.
         */
        private fun buildFailureReport(
            receiveResult: Result = Result.Success(),
            sendResult: Result = Result.Success(),
            example: ExternalisedExample
        ): String {
            val receiveReport = receiveResult.reportString()
            val sendReport = sendResult.reportString()

            return buildString {
                append("Invalid example '${example.name}'. Reason/s:${newLine}")
                if (!receiveResult.isSuccess()) {
                    append("'receive' message match failed with following errors:${newLine}${receiveReport}")
                }
                if (!sendResult.isSuccess()) {
                    if (!receiveResult.isSuccess()) {
                        append("$newLine$newLine")
                    }
                    append("'send' message match failed with following errors:${newLine}${sendReport}")
                }
            }
        }

        private fun matchExample(
            resolver: Resolver,
            executionMode: ExecutionMode,
            operationExchanges: List<OperationExchange>,
            example: ExternalisedExample
        ): ReturnValue<OperationExchange> {
            // Narrowing by topic first keeps pattern matching to the exchanges whose channels
            // match the example's topics.
            val filteredOperationExchanges = filterOperationsByTopic(operationExchanges, example)

            if (filteredOperationExchanges.isEmpty()) {
                val details = "Invalid example '${example.name}': No operation in the spec matched with this example with topics (receive: ${example.receive?.topic}), (send: ${example.send?.topic})"
                consoleLogWarningWithTag(details, executionMode)
                return HasFailure(details)
            }

            // Every candidate is matched, not only until the first success, so that all failures
            // are on hand for the report if none succeeds.
            val results = filteredOperationExchanges.map { operationExchange ->
                val receiveMessageValue = MessageValue.fromExternalisedPayload(example.receive)
                val sendMessageValue = MessageValue.fromExternalisedPayload(example.send)
                // The operation's operationId, not its channel name, is passed on as the
                // operationId of the built operations.
                val operationId = operationExchange.operation.operationId

                when {
                    // A request-reply exchange is only tried when the example carries both
                    // payloads. For instance, an example with only a receive payload checked
                    // against a request-reply exchange falls to the else branch, unless that
                    // exchange also counts as receive-only.
                    operationExchange.isRequestReply && receiveMessageValue != null && sendMessageValue != null -> matchBothOperations(
                        operationExchange, example, sendMessageValue, receiveMessageValue, resolver, operationId, executionMode
                    )
                    operationExchange.isReceiveOnly && receiveMessageValue != null -> matchReceiveOperation(operationExchange, receiveMessageValue, resolver, example, operationId, executionMode)
                    operationExchange.isSendOnly && sendMessageValue != null -> matchSendOperation(operationExchange, sendMessageValue, resolver, example, operationId, executionMode)
                    else -> {
                        val details = "Invalid example '${example.name}': No operation in the spec matched with this example with topics (receive: ${example.receive?.topic}), (send: ${example.send?.topic})"
                        HasFailure(details)
                    }
                }
            }

            // The first success in spec order wins, so when two exchanges on the same topics both
            // match, the earlier one is used.
            results.firstOrNull { it is HasValue }?.let { return it }

            val failures = results.filterIsInstance<HasFailure<OperationExchange>>().map { it.failure }.toList()

            // Only reached when no result is a HasValue or a HasFailure.
            if (failures.isEmpty()) {
                val details = "Invalid example '${example.name}': No operation in the spec matched with this example with topics (receive: ${example.receive?.topic}), (send: ${example.send?.topic})"
                consoleLogWarningWithTag(details, executionMode)
                return HasFailure(details)
            }

            // All per-exchange failures are merged into one Result so that the report lists why
            // each candidate exchange was rejected.
            val failure = Result.fromFailures(failures) as Result.Failure
            consoleLogWarningWithTag(failure.reportString(), executionMode)
            return HasFailure(failure)
        }


        /**
         * The example's receive payload is checked against the exchange's main operation, and its
         * send payload is checked against the reply operation.
         */
        private fun matchBothOperations(
            operationExchange: OperationExchange,
            example: ExternalisedExample,
            replyMessageValue: MessageValue,
            receiveMessageValue: MessageValue,
            resolver: Resolver,
            operationId: String,
            executionMode: ExecutionMode
        ): ReturnValue<OperationExchange> {
            val receiveMessagePattern = operationExchange.operation.messagePattern
            val replyOperationSpec = operationExchange.replyOperation
                ?: return HasFailure("Invalid example '${example.name}': No reply operation found for topic '${replyMessageValue.topic}'")
            val replyMessagePattern = replyOperationSpec.messagePattern

            val receiveResult = receiveMessagePattern.match(messageValue = receiveMessageValue, resolver)
            val replyResult = replyMessagePattern.match(messageValue = replyMessageValue, resolver)
            // Both sides are matched before either is reported, so the failure report can list the
            // receive and send errors together.
            return if (receiveResult.isSuccess() && replyResult.isSuccess()) {
                // Runs only after both payloads match their schemas. A MismatchErrorException
                // thrown here is not caught in this class.
                validateCorrelationId(receiveMessagePattern, receiveMessageValue, replyMessagePattern, replyMessageValue, resolver)
                val receiveOperation = example.receiveOperation(
                    receiveMessagePattern, receiveMessageValue, operationId, operationExchange.operation.channel
                ) ?: return HasFailure("Invalid example '${example.name}': No operation found for topic '${receiveMessageValue.topic}'")
                // The reply operation is labelled with the main operation's operationId but uses
                // the reply channel.
                val replyOperation = example.sendOperation(
                    replyMessagePattern, replyMessageValue, operationId, replyOperationSpec.channel
                )
                HasValue(OperationExchange(receiveOperation, replyOperation, executionMode, operationExchange.specFile))
            } else {
                val failureDetails = buildFailureReport(receiveResult, replyResult, example)
                HasFailure(failureDetails)
            }
        }

        private fun matchSendOperation(
            operationExchange: OperationExchange,
            messageValue: MessageValue,
            resolver: Resolver,
            example: ExternalisedExample,
            operationId: String,
            executionMode: ExecutionMode
        ): ReturnValue<OperationExchange> {
            // The pattern of the exchange's own operation is used here even though the example's
            // payload is a send message. Any failure is reported under the 'send' heading.
            val pattern = operationExchange.operation.messagePattern
            val result = pattern.match(messageValue, resolver)

            if (!result.isSuccess()) {
                val failureDetails = buildFailureReport(sendResult = result, example = example)
                return HasFailure(failureDetails)
            }
            val sendOperation =
                example.sendOperation(pattern, messageValue, operationId, operationExchange.operation.channel) ?: return HasFailure(
                    "Invalid example '${example.name}': No operation found for topic '${messageValue.topic}'"
                )

            return HasValue(OperationExchange(operation = sendOperation, executionMode = executionMode, specFile = operationExchange.specFile))
        }

        /**
         * Mirror of matchSendOperation for examples whose payload is matched against a
         * receive-only exchange. Failures are reported under the 'receive' heading.
         */
        private fun matchReceiveOperation(
            operationExchange: OperationExchange,
            messageValue: MessageValue,
            resolver: Resolver,
            example: ExternalisedExample,
            operationId: String,
            executionMode: ExecutionMode
        ): ReturnValue<OperationExchange> {
            val pattern = operationExchange.operation.messagePattern
            val result = pattern.match(messageValue, resolver)

            if (!result.isSuccess()) {
                val failureDetails = buildFailureReport(receiveResult = result, example = example)
                return HasFailure(failureDetails)
            }

            val receiveOperation = example.receiveOperation(pattern, messageValue, operationId, operationExchange.operation.channel)
                ?: return HasFailure("Invalid example '${example.name}': No operation found for topic '${messageValue.topic}'")

            return HasValue(OperationExchange(operation = receiveOperation, executionMode = executionMode, specFile = operationExchange.specFile))
        }

        /**
         * Examples that match no exchange are dropped, and only the warnings logged during
         * matching show them. By default all examples for the spec are loaded.
         */
        fun externalExamplesBasedOperationExchanges(
            resolver: Resolver,
            specFile: File,
            executionMode: ExecutionMode,
            operationExchanges: List<OperationExchange>,
            examples: List<ExternalisedExample> = loadAllExamples(specFile, executionMode)
        ): List<OperationExchange> {
            return examples.mapNotNull { example ->
                val result = matchExample(
                    resolver = resolver,
                    executionMode = executionMode,
                    operationExchanges = operationExchanges,
                    example = example
                )
                if (result is HasValue) result.value else null
            }
        }

        /**
         * With both payloads, the operation's channel must equal the receive topic and the reply
         * channel must equal the send topic. For example, receive "orders" with send "replies"
         * keeps only exchanges on orders→replies. With one payload, only the main operation's
         * channel is compared.
         */
        private fun filterOperationsByTopic(operationExchanges: List<OperationExchange>, example: ExternalisedExample): List<OperationExchange> {
            return operationExchanges.filter { operationExchange ->
                val operation = operationExchange.operation
                val replyOperation = operationExchange.replyOperation
                val receive = example.receive
                val send = example.send
                when {
                    receive != null && send != null -> {
                        operation.channelName == receive.topic && replyOperation?.channelName == send.topic
                    }

                    receive != null -> {
                        operation.channelName == receive.topic
                    }

                    send != null -> {
                        // A send-only example is compared with the main operation's channel, not
                        // with any reply channel.
                        operation.channelName == send.topic
                    }

                    else -> false
                }
            }
        }

        /**
         * Skips the check whenever no correlation id can be extracted from the receive message or
         * the reply pattern gives no result, so examples without correlation ids pass.
         */
        private fun validateCorrelationId(
            receiveMessagePattern: MessagePattern,
            receiveMessageValue: MessageValue,
            replyMessagePattern: MessagePattern,
            replyMessageValue: MessageValue,
            resolver: Resolver
        ) {
            val receiveCorrelationIdPattern = receiveMessagePattern.extractCorrelationId(receiveMessageValue, resolver) ?: return
            val receiveCorrelationId =
                receiveCorrelationIdPattern.withDefault(null) { it } ?: return

            val result = replyMessagePattern.matchCorrelationId(receiveCorrelationId, replyMessageValue, resolver) ?: return
            if (!result.isSuccess()) {
                // Thrown instead of returned, so this one error bypasses the HasFailure collection
                // in matchExample.
                throw MismatchErrorException(
                    "Invalid correlationId between send and receive messages",
                    listOf(result.reportString())
                )
            }
        }

        private fun loadExamplesFromDir(dir: File, executionMode: ExecutionMode): List<ExternalisedExample> {
            // Walks the folder recursively and parses every regular file as an example, so any
            // file in it that is not a valid example aborts the whole load with a
            // ContractException.
            return dir.walk()
                .filter { it.isFile }
                .map { from(it, executionMode) }
                .toList()
        }

        private fun findExamplesDirectory(specFile: File): File? {
            // Looks for a directory named <SpecFileName>_examples next to the spec file
            val canonicalSpecFile = specFile.canonicalFile
            // The resolved argument is an absolute path, so resolve returns it unchanged. For
            // example, /specs/orders.yaml gives /specs/orders_examples.
            val examplesDir = canonicalSpecFile.parentFile.resolve(
                "${canonicalSpecFile.parent}/${canonicalSpecFile.nameWithoutExtension}$EXAMPLES_SUFFIX"
            )

            // A plain file with the expected name is ignored, the same as when the folder is
            // missing.
            return examplesDir.takeIf { it.exists() && it.isDirectory }
        }
    }
}
