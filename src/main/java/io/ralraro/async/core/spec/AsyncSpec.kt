/*
 * Describes a loaded AsyncAPI specification. The companion reads the document's asyncapi field and
 * hands the file to the version 3 or version 2 loader, which produces the concrete spec. Default
 * methods build a Resolver over named patterns and turn raw message objects into MessagePattern
 * values, resolving references by name against patterns already built. isValidSpec reuses the full
 * load and reports any failure as false after logging it.
 */
package io.ralraro.async.core.spec

import com.asyncapi.schemas.asyncapi.Reference
import com.asyncapi.v3._0_0.model.channel.message.Message
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory
import io.ralraro.async.core.ExecutionMode
import io.ralraro.async.core.internal.spec.v2.AsyncApiV2Loader
import io.ralraro.async.core.internal.spec.v3.AsyncApiV3Loader
import io.ralraro.async.core.asyncapi.model.Server
import io.ralraro.async.core.config.SpecExecutionInfo
import io.ralraro.async.core.consoleLogWithTag
import io.ralraro.async.core.exchange2.OperationExchange
import io.ralraro.async.core.message.CorrelatedMessage
import io.ralraro.async.core.message.Example
import io.ralraro.async.core.message.MessagePattern
import io.ralraro.async.core.withTag
import io.ralraro.core.Resolver
import io.ralraro.core.pattern.ContractException
import io.ralraro.core.pattern.IgnoreUnexpectedKeys
import io.ralraro.core.pattern.JSONObjectPattern
import io.ralraro.core.pattern.NullPattern
import io.ralraro.core.pattern.Pattern
import java.io.File

interface AsyncSpec {
    val executionMode: ExecutionMode
    val specFile: File
    val specFileName: String get() = specFile.name
    val version: AsyncApiVersion
    val patternFactory: SchemaMapper
    val executionInfo: SpecExecutionInfo
    fun feature(): AsyncFeatureMetadata
    fun loadExchanges(resolver: Resolver): List<OperationExchange>
    fun findServers(name: String): List<Server>
    fun servers(): List<Server>
    /**
     * The system property is read on each call, so its value at the moment the resolver is created
     * decides unexpected-key handling.
     */
    fun createResolver(patterns: Map<String, Pattern>): Resolver {
        // Extended schemas tolerate keys that the schema does not declare
        return if (System.getProperty("RALRARO_KAFKA_EXTENDED_SCHEMA") == "true")
            Resolver(newPatterns = patterns).withUnexpectedKeyCheck(IgnoreUnexpectedKeys)
        else Resolver(newPatterns = patterns)
    }

    fun toMessagePattern(message: Any, messagePatterns: List<MessagePattern>): MessagePattern {
        if (message is Reference) {
            // Only the last path segment of the ref is used as the message name, so
            // '#/components/messages/OrderPlaced' looks up 'OrderPlaced'.
            return findMessagePattern(messagePatterns, message.ref.substringAfterLast("/"))
        }

        // Anything that is neither a reference nor a version 3 Message model is rejected.
        if (message !is Message) {
            throw ContractException(withTag("Cannot find message pattern for '$message'", executionMode))
        }

        // Missing headers fall back to an empty object pattern, a missing payload to NullPattern,
        // and a missing name to an empty string.
        val header = patternFactory.toPattern(message.headers) ?: JSONObjectPattern()
        val payload = patternFactory.toPattern(message.payload) ?: NullPattern
        val name = message.name ?: ""
        val examples = Example.fromMessage(message)

        // A correlation pattern is built only when the message declares a correlationId. Otherwise
        // the resulting MessagePattern carries null in that position.
        val messagePattern = message.correlationId
            ?.let(patternFactory::toCorrelation)
            ?.let { CorrelatedMessage(it, header, payload) }

        return MessagePattern(name, header, payload, examples, messagePattern)
    }

    private fun findMessagePattern(messagePatterns: List<MessagePattern>, messageName: String): MessagePattern {
        // The first pattern with a matching name wins. No match raises a ContractException tagged
        // with the execution mode.
        return messagePatterns.firstOrNull { it.name == messageName } ?: throw ContractException(withTag("Cannot find message pattern for message with name: $messageName", executionMode))
    }

    companion object SpecLoader {
        private const val ASYNCAPI_KEY = "asyncapi"
        private const val SUPPORTED_VERSION = "3.0.0"
        private const val V2_PREFIX = "2."

        fun load(info: SpecExecutionInfo, mode: ExecutionMode): AsyncSpec {
            val version = readVersion(info.file, mode)
            return when {
                // Version 3 is accepted only as exactly 3.0.0. Any 2.x string goes to the version
                // 2 loader, and everything else, such as 3.1.0, is rejected.
                version == SUPPORTED_VERSION -> AsyncApiV3Loader.load(info, mode)
                version.startsWith(V2_PREFIX) -> AsyncApiV2Loader.load(info, mode)
                else -> throw ContractException(withTag("Invalid spec file: ${info.file.absolutePath}", mode))
            }
        }

        fun isValidSpec(file: File, mode: ExecutionMode = ExecutionMode.NONE): Boolean {
            return try {
                // Loads with ExecutionMode.NONE and a null second SpecExecutionInfo argument. The
                // mode parameter only tags the log line.
                load(SpecExecutionInfo(file, null, file.path), ExecutionMode.NONE)
                true
            } catch (e: Exception) {
                consoleLogWithTag("Skipping ${file.path} due to error: ${e.message}", mode)
                false
            }
        }

        private fun readVersion(file: File, mode: ExecutionMode): String {
            // YAMLFactory also parses JSON documents, so both formats are read the same way.
            val json = ObjectMapper(YAMLFactory()).readTree(file)
            // has checks only the top level, while findPath below searches the whole tree and
            // returns the first match.
            if (!json.has(ASYNCAPI_KEY)) {
                throw ContractException(withTag("Invalid spec file: ${file.absolutePath}", mode))
            }
            return json.findPath(ASYNCAPI_KEY).asText()
        }
    }
}
