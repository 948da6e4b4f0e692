/*
 * Loads an AsyncAPI 2.x document. Each channel's publish and subscribe operations become one
 * exchange per message (and per example of that message). In version 2 the operations are named
 * from the reader's side: 'publish' is what others send to the application, so the application
 * receives (RECEIVE), and 'subscribe' is what the application sends (SEND), matching version 3.
 */
package io.ralraro.async.core.internal.spec.v2

import com.asyncapi.v2._6_0.model.AsyncAPI
import com.asyncapi.v2._6_0.model.channel.ChannelItem
import com.asyncapi.v2._6_0.model.channel.message.OneOfMessages
import io.ralraro.async.core.ExecutionMode
import io.ralraro.async.core.asyncapi.model.Channel
import io.ralraro.async.core.asyncapi.model.Server
import io.ralraro.async.core.config.SpecExecutionInfo
import io.ralraro.async.core.exchange2.Action
import io.ralraro.async.core.exchange2.Operation
import io.ralraro.async.core.exchange2.OperationExchange
import io.ralraro.async.core.internal.spec.SpecDocument
import io.ralraro.async.core.internal.spec.SpecDocument.Companion.SIDE_EFFECT_HOOK
import io.ralraro.async.core.internal.spec.SpecDocument.Companion.TRIGGER_HOOK
import io.ralraro.async.core.internal.spec.SpecDocument.Companion.examplesOf
import io.ralraro.async.core.internal.spec.SpecDocument.Companion.serversOf
import io.ralraro.async.core.message.CorrelatedMessage
import io.ralraro.async.core.message.Example
import io.ralraro.async.core.message.MessagePattern
import io.ralraro.async.core.message.MessageValue
import io.ralraro.async.core.spec.AsyncApiVersion
import io.ralraro.async.core.spec.AsyncFeatureMetadata
import io.ralraro.async.core.spec.AsyncSpec
import io.ralraro.async.core.spec.HookSpec
import io.ralraro.async.core.spec.SchemaMapper
import io.ralraro.core.Resolver
import io.ralraro.core.pattern.ContractException
import io.ralraro.core.pattern.JSONObjectPattern
import io.ralraro.core.pattern.NullPattern
import java.io.File
import com.asyncapi.v2._6_0.model.channel.message.Message as V2Message
import com.asyncapi.v2._6_0.model.channel.operation.Operation as V2Operation
import com.asyncapi.v2._6_0.model.server.Server as V2Server

/**
 * The exchange list built here is thrown away, so a caller that needs the exchanges calls
 * loadExchanges again and gets them rebuilt; calling feature() first also creates the lazy
 * metadata and its resolver.
 */
object AsyncApiV2Loader {
    /** Building the exchanges once here makes a broken reference fail the load. */
    fun load(info: SpecExecutionInfo, mode: ExecutionMode): AsyncSpec =
        AsyncApiV2Spec(SpecDocument(info.file, mode), info, mode).also { it.loadExchanges(it.feature().resolver) }
}

/**
 * Property initializers run top to bottom. patternFactory must stay above channels, because
 * building channels calls messagePattern, which reads patternFactory.
 */
private class AsyncApiV2Spec(
    private val source: SpecDocument,
    override val executionInfo: SpecExecutionInfo,
    override val executionMode: ExecutionMode
) : AsyncSpec {
    /**
     * The tree is read with unknown properties ignored, so attributes the model class lacks are
     * dropped rather than failing the read.
     */
    private val document: AsyncAPI = source.read(AsyncAPI::class.java)
    override val specFile: File get() = executionInfo.file
    override val version: AsyncApiVersion = AsyncApiVersion.V2
    /**
     * A document without a components section gives empty schema and correlation-id maps.
     */
    override val patternFactory = SchemaMapper(document.components?.schemas.orEmpty(), document.components?.correlationIds.orEmpty())

    /**
     * A server entry may be a reference. Only the resolved model is used, so the server keeps the
     * key it has under servers. A missing url or protocol fails the load.
     */
    private val servers: Map<String, Server> = document.servers.orEmpty().mapValues { (key, item) ->
        val server = source.resolve(item, key, V2Server::class.java).second
        Server(key, server.url ?: throw ContractException("Server '$key' has no url"), server.protocol ?: throw ContractException("Server '$key' has no protocol"))
    }
    private val channels: List<Channel> = document.channels.orEmpty().map { (name, item) -> channel(name, item) }

    // Kept, so every caller shares one resolver and one metadata object.
    private val feature by lazy { AsyncFeatureMetadata(specFile, createResolver(patternFactory.componentPatterns()), this) }

    override fun feature(): AsyncFeatureMetadata = feature
    /**
     * In version 2 a channel's name and address are both its key, so a lookup by either finds the
     * same channels.
     */
    override fun findServers(name: String): List<Server> = serversOf(channels, name, servers)
    override fun servers(): List<Server> = servers.values.toList()

    /**
     * The channels list is built from the same map in the same order, so the lookup by name always
     * finds a channel. Within a channel, publish exchanges come before subscribe exchanges.
     */
    override fun loadExchanges(resolver: Resolver): List<OperationExchange> =
        document.channels.orEmpty().flatMap { (name, item) ->
            val channel = channels.first { it.name == name }
            listOfNotNull(item.publish?.let { it to Action.RECEIVE }, item.subscribe?.let { it to Action.SEND })
                .flatMap { (operation, action) -> exchanges(channel, operation, action) }
        }

    /**
     * Without an operationId, the id is the channel name and the action joined by a dot.
     */
    private fun exchanges(channel: Channel, operation: V2Operation, action: Action): List<OperationExchange> {
        val id = operation.operationId ?: "${channel.name}.$action"
        val sideEffectCheck = HookSpec.from(operation.extensionFields, SIDE_EFFECT_HOOK)
        val trigger = HookSpec.from(operation.extensionFields, TRIGGER_HOOK)
        // There is one exchange, with no reply, for each example of each message, and one for a
        // message without examples. For example, two messages, one with three examples and one
        // with none, give four exchanges.
        return messages(operation.message).flatMap { (_, pattern) ->
            examplesOf(pattern).map { example ->
                OperationExchange(Operation(id, action, channel, pattern, example, id, sideEffectCheck, trigger), null, executionMode, specFile)
            }
        }
    }

    private fun channel(name: String, item: ChannelItem): Channel {
        val operations = listOfNotNull(item.publish, item.subscribe)
        // When publish and subscribe yield the same key, associate keeps the later entry, from
        // subscribe. Every inline message shares the empty key, so inline messages collapse into
        // one entry.
        val messages = operations.flatMap { messages(it.message) }.associate { (key, pattern) -> key to pattern }
        return Channel(name, messages, item.servers.orEmpty().toSet(), name)
    }

    /** The operation's message, or each of its oneOf messages, with the name each is known by. */
    private fun messages(message: Any?): List<Pair<String, MessagePattern>> {
        val items = if (message is OneOfMessages) message.oneOf.orEmpty() else listOfNotNull(message)
        return items.map { item ->
            val (key, model) = source.resolve(item, "", V2Message::class.java)
            key to messagePattern(model.name ?: model.messageId ?: key, model)
        }
    }

    private fun messagePattern(name: String, message: V2Message): MessagePattern {
        // In version 2 the schema format sits on the message rather than beside the payload.
        val payloadSchema = message.schemaFormat?.let { format -> message.payload?.let { mapOf("schemaFormat" to format, "schema" to it) } } ?: message.payload
        // A header schema that maps to no pattern falls back to JSONObjectPattern(), and a payload
        // that maps to none falls back to NullPattern.
        val header = patternFactory.toPattern(message.headers) ?: JSONObjectPattern()
        val payload = patternFactory.toPattern(payloadSchema) ?: NullPattern
        // Unnamed examples are numbered from one after the message name, for instance
        // 'OrderPlaced_1' and 'OrderPlaced_2'.
        val examples = message.examples.orEmpty().mapIndexed { index, example ->
            Example(example.name ?: "${name}_${index + 1}", MessageValue.fromMessageExample(example))
        }
        // The correlated message reuses the header and payload patterns built above. It is null
        // when the message has no correlationId.
        val correlated = message.correlationId?.let(patternFactory::toCorrelation)?.let { CorrelatedMessage(it, header, payload) }
        return MessagePattern(name, header, payload, examples, correlated)
    }
}
