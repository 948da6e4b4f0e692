/*
 * Loads an AsyncAPI 3.0.0 document. Each operation becomes one exchange per message (and per
 * example of that message); an operation with a reply pairs it with a reply operation in the
 * opposite direction on the reply channel. Actions are kept as the spec states them, from the
 * application's side: 'send' means the application sends.
 */
package io.ralraro.async.core.internal.spec.v3

import com.asyncapi.v3._0_0.model.AsyncAPI
import com.asyncapi.v3._0_0.model.channel.message.Message
import com.asyncapi.v3._0_0.model.operation.OperationAction
import com.asyncapi.v3._0_0.model.operation.reply.OperationReply
import com.asyncapi.schemas.asyncapi.Reference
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
import io.ralraro.async.core.message.MessagePattern
import io.ralraro.async.core.spec.AsyncApiVersion
import io.ralraro.async.core.spec.AsyncFeatureMetadata
import io.ralraro.async.core.spec.AsyncSpec
import io.ralraro.async.core.spec.HookSpec
import io.ralraro.async.core.spec.SchemaMapper
import io.ralraro.core.Resolver
import io.ralraro.core.pattern.ContractException
import java.io.File
import com.asyncapi.v3._0_0.model.channel.Channel as V3Channel
import com.asyncapi.v3._0_0.model.operation.Operation as V3Operation
import com.asyncapi.v3._0_0.model.server.Server as V3Server

/**
 * The exchange list built here is thrown away. Callers that need the exchanges call loadExchanges
 * again, which resolves every operation anew.
 */
object AsyncApiV3Loader {
    /** Building the exchanges once here makes a broken reference fail the load. */
    fun load(info: SpecExecutionInfo, mode: ExecutionMode): AsyncSpec =
        AsyncApiV3Spec(SpecDocument(info.file, mode), info, mode).also { it.loadExchanges(it.feature().resolver) }
}

/**
 * The document must be read before the properties below it, since servers, channels and
 * patternFactory all derive from it.
 */
private class AsyncApiV3Spec(
    private val source: SpecDocument,
    override val executionInfo: SpecExecutionInfo,
    override val executionMode: ExecutionMode
) : AsyncSpec {
    private val document: AsyncAPI = source.read(AsyncAPI::class.java)
    override val specFile: File get() = executionInfo.file
    override val version: AsyncApiVersion = AsyncApiVersion.V3
    override val patternFactory = SchemaMapper(document.components?.schemas.orEmpty(), document.components?.correlationIds.orEmpty())

    private val servers: Map<String, Server> = document.servers.orEmpty().mapValues { (key, item) ->
        val server = source.resolve(item, key, V3Server::class.java).second
        // Version 3 servers give a host instead of a url. A missing host or protocol fails the
        // load.
        Server(key, server.host ?: throw ContractException("Server '$key' has no host"), server.protocol ?: throw ContractException("Server '$key' has no protocol"))
    }
    /**
     * A channel keeps its key as its name unless the entry is a reference, in which case the name
     * is the final reference's last segment.
     */
    private val channels: List<Channel> = document.channels.orEmpty().map { (key, item) -> channel(key, item).first }

    // Kept, so every caller shares one resolver and one metadata object.
    private val feature by lazy { AsyncFeatureMetadata(specFile, createResolver(patternFactory.componentPatterns()), this) }

    override fun feature(): AsyncFeatureMetadata = feature
    override fun findServers(name: String): List<Server> = serversOf(channels, name, servers)
    override fun servers(): List<Server> = servers.values.toList()

    /**
     * Operations may be references, and each one keeps its key under operations as its id.
     */
    override fun loadExchanges(resolver: Resolver): List<OperationExchange> =
        document.operations.orEmpty().flatMap { (key, item) -> exchanges(key, source.resolve(item, key, V3Operation::class.java).second) }

    private fun exchanges(key: String, operation: V3Operation): List<OperationExchange> {
        // Actions are taken as written. An operation without one fails the load.
        val action = when (operation.action) {
            OperationAction.SEND -> Action.SEND
            OperationAction.RECEIVE -> Action.RECEIVE
            null -> throw ContractException("Operation '$key' has no action")
        }
        // The operation's channel is resolved with an empty key, so an inline channel is named ''
        // and its address falls back to ''.
        val (channel, channelModel) = channel("", operation.channel ?: throw ContractException("Operation '$key' has no channel"))
        val reply = operation.reply?.let { source.resolve(it, key, OperationReply::class.java).second }
        val replyChannel = reply?.let { channel("", it.channel ?: throw ContractException("The reply of operation '$key' has no channel")) }
        // replyPatterns is null exactly when there is no reply. It then holds the reply's listed
        // messages, or all messages of the reply channel when none are listed.
        val replyPatterns = replyChannel?.let { (_, model) -> messagePatterns(reply.messages, model) }
        val sideEffectCheck = HookSpec.from(operation.extensionFields, SIDE_EFFECT_HOOK)
        val trigger = HookSpec.from(operation.extensionFields, TRIGGER_HOOK)

        // Each request example pairs with every reply pattern. One message with two examples and a
        // reply channel with two messages gives four exchanges, and two without a reply.
        return messagePatterns(operation.messages, channelModel).flatMap { pattern ->
            examplesOf(pattern).flatMap { example ->
                val request = Operation(key, action, channel, pattern, example, key, sideEffectCheck, trigger)
                if (replyChannel == null || replyPatterns == null) return@flatMap listOf(OperationExchange(request, null, executionMode, specFile))
                // The reply runs in the opposite direction. If the application sends the request,
                // it receives the reply.
                val replyAction = if (action == Action.SEND) Action.RECEIVE else Action.SEND
                // A reply example with the same name as the request's example is the expected answer to it.
                replyPatterns.map { replyPattern ->
                    val replyOperation = Operation(key, replyAction, replyChannel.first, replyPattern, example?.let { replyPattern.findExample(it.name) }, key)
                    OperationExchange(request, replyOperation, executionMode, specFile)
                }
            }
        }
    }

    private fun channel(key: String, item: Any): Pair<Channel, V3Channel> {
        val (name, model) = source.resolve(item, key, V3Channel::class.java)
        // Server references are cut to their last segment, so '#/servers/production' gives
        // 'production'. serversOf then looks that key up in servers and drops names that aren't
        // found.
        val serverNames = model.servers.orEmpty().map { it.ref.substringAfterLast("/") }.toSet()
        return Channel(name, model.messages.orEmpty(), serverNames, model.address ?: name) to model
    }

    /** Without a list, all messages of the channel are meant. */
    private fun messagePatterns(messages: List<Reference>?, channel: V3Channel): List<MessagePattern> {
        // Listed references get the empty key, so their names come from the reference. Channel
        // messages keep their keys under the channel's messages.
        val items = messages?.map { "" to it } ?: channel.messages.orEmpty().toList()
        return items.map { (key, item) ->
            val (name, message) = source.resolve(item, key, Message::class.java)
            // A message pattern with an empty name takes the resolved name, with '~1' turned back
            // into '/' and '~0' into '~'.
            toMessagePattern(message, emptyList()).let { if (it.name.isEmpty()) it.copy(name = name) else it }
        }
    }
}
