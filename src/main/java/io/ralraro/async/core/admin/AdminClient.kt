/*
 * Builds a protocol-specific messaging client or broker admin behind a common interface, choosing
 * the implementation from a protocol string. createClient finds a Server for the operation's
 * channel, lowercases that server's protocol, and hands it with the server's host to
 * createAsyncClient. createAdminClient does its own lowercasing and returns a BrokerAdmin instead.
 * Both factories let a non-blank HOST_CONNECTION_STRING value replace the host from the spec or
 * settings, and both throw ContractException for a protocol that matches no AsyncProtocol value.
 */
package io.ralraro.async.core.admin

import io.ralraro.async.core.ExecutionMode
import io.ralraro.async.core.config.AsyncExternalConfig
import io.ralraro.async.core.constants.AsyncProtocol
import io.ralraro.async.core.constants.read
import io.ralraro.async.core.admin2.BrokerAdmin
import io.ralraro.async.core.admin2.EventBridgeAdmin
import io.ralraro.async.core.impl.client.admin.KafkaAdmin
import io.ralraro.async.core.admin2.PubSubAdmin
import io.ralraro.async.core.impl.client.admin.SnsAdmin
import io.ralraro.async.core.impl.client.admin.SqsAdmin
import io.ralraro.async.core.serverconfig.AsyncClientServerConfig
import io.ralraro.async.core.exchange.AsyncResult
import io.ralraro.async.core.exchange2.Operation
import io.ralraro.async.core.exchange2.OperationExchange
import io.ralraro.async.core.message.MessageValue
import io.ralraro.async.core.report.TimeoutConfig
import io.ralraro.async.core.spec.AsyncSpec
import io.ralraro.async.core.asyncapi.model.Server
import io.ralraro.core.Resolver
import io.ralraro.core.RalraroConfig
import io.ralraro.core.pattern.ContractException

/**
 * Shared surface of the per-protocol clients that createAsyncClient returns; callers run exchanges
 * through execute and background consumption through startListening, and stop is the only teardown
 * member the interface offers.
 */
interface AdminClient {
    val adminSettings: TimeoutConfig

    val externalConfig: AsyncExternalConfig

    val protocol: AsyncProtocol

    val clientSettings: AsyncClientServerConfig

    /**
     * message defaults to null, so callers with no earlier message can pass only the
     * operation and the exchange.
     */
    fun execute(operation: Operation, exchange: OperationExchange, message: MessageValue? = null): AsyncResult

    /**
     * Returns the Thread doing the listening, which gives the caller a handle on it beyond the
     * callback.
     */
    fun startListening(host: String, mode: ExecutionMode, topic: String, callback: (MessageValue) -> Unit): Thread

    fun stop()

    /**
     * Factory helpers that pick the client for a protocol.
     */
    companion object FACTORY {
        // Read anew on every call; both factories treat a blank result as unset and keep their own
        // host, so a non-blank value overrides the host for every protocol.
        fun hostConnectionString(): String {
            return read("HOST_CONNECTION_STRING")
        }

        // Works out where the operation's channel lives before choosing a client, so the protocol
        // comes from the spec's server or the default settings rather than from the caller.
        fun createClient(
            operation: Operation,
            adminSettings: TimeoutConfig,
            resolver: Resolver,
            asyncSpec: AsyncSpec,
            executionMode: ExecutionMode,
            useAdmin: Boolean = true,
            externalConfig: AsyncExternalConfig,
            ralraroConfig: RalraroConfig
        ): AdminClient {
            // Built before the lookup because resolveEndpoint falls back to it when the channel
            // lists no servers.
            val defaultSettings = AsyncClientServerConfig.loadDefaultServer(ralraroConfig, asyncSpec, executionMode)
            val server: Server = resolveEndpoint(asyncSpec, operation, ralraroConfig, executionMode, defaultSettings)
            val host = server.host
            // Lowercased here because createAsyncClient compares protocols without changing case;
            // for example, "Kafka" and "KAFKA" both become "kafka" and reach the same branch.
            val protocol = server.protocol.lowercase()

            return createAsyncClient(
                protocol = protocol,
                host = host,
                mode = executionMode,
                resolver = resolver,
                useAdmin = useAdmin,
                adminSettings = adminSettings,
                externalConfig = externalConfig,
                ralraroConfig = ralraroConfig,
                asyncSpec = asyncSpec
            )
        }

        // Returns a BrokerAdmin for broker-level tasks rather than an AdminClient, and unlike
        // createAsyncClient it needs no resolver, timeouts or external config.
        fun createAdminClient(protocol: String, host: String, mode: ExecutionMode, asyncSpec: AsyncSpec, ralraroConfig: RalraroConfig): BrokerAdmin {
            val settings = AsyncClientServerConfig.loadServer(ralraroConfig, asyncSpec, protocol, mode)
            // Worked case: with HOST_CONNECTION_STRING blank and host "localhost:9092",
            // effectiveHost is "localhost:9092"; with it set to "broker:29092", that value is used
            // whatever host was passed.
            val effectiveHost = hostConnectionString().ifBlank { host }
            // Only the comparison uses the lowercased form; the exception message repeats the
            // caller's original spelling.
            val normalizedProtocol = protocol.lowercase()

            return when (normalizedProtocol) {
                AsyncProtocol.KAFKA_PROTOCOL.value -> KafkaAdmin(effectiveHost, mode, settings)
                AsyncProtocol.SQS_PROTOCOL.value -> SqsAdmin(effectiveHost, mode, settings)
                AsyncProtocol.SNS_PROTOCOL.value -> SnsAdmin(effectiveHost, mode, settings)
                AsyncProtocol.EVENTBRIDGE_PROTOCOL.value -> EventBridgeAdmin(effectiveHost, mode, settings)
                AsyncProtocol.GOOGLE_PUBSUB_PROTOCOL.value -> PubSubAdmin(effectiveHost, mode, settings)
                else -> throw ContractException("Unsupported protocol for admin client: $protocol")
            }
        }

        // Matches protocol exactly as passed, with no lowercasing, so a direct caller must already
        // supply the same string as an AsyncProtocol value; createClient does this for its
        // callers.
        fun createAsyncClient(
            protocol: String,
            host: String,
            mode: ExecutionMode,
            resolver: Resolver,
            useAdmin: Boolean,
            adminSettings: TimeoutConfig,
            externalConfig: AsyncExternalConfig,
            ralraroConfig: RalraroConfig,
            asyncSpec: AsyncSpec
        ): AdminClient {
            val serverConfig = AsyncClientServerConfig.loadServer(ralraroConfig, asyncSpec, protocol, mode)
            val effectiveHost = hostConnectionString().ifBlank { host }

            // Every branch passes true for the client's message-logging flag, so this factory never
            // lets the caller choose that flag.
            return when (protocol) {
                AsyncProtocol.KAFKA_PROTOCOL.value -> {
                    // Only the Kafka branch loads schema registry properties; the other protocols
                    // get the same arguments without them.
                    val schemaRegistryProps = AsyncClientServerConfig.loadSchemaRegistry(ralraroConfig, asyncSpec, mode)
                    KafkaClient(
                        bootstrapServers = effectiveHost,
                        executionMode = mode,
                        resolver = resolver,
                        logMessages = true,
                        settings = adminSettings,
                        externalConfig = externalConfig,
                        serverConfig = serverConfig,
                        schemaRegistryConfig = schemaRegistryProps
                    )
                }
                AsyncProtocol.SQS_PROTOCOL.value -> {
                    SqsAsyncProtocol(
                        endpoint = effectiveHost,
                        executionMode = mode,
                        resolver = resolver,
                        verbose = true,
                        settings = adminSettings,
                        externalConfig = externalConfig,
                        serverConfig = serverConfig
                    )
                }
                AsyncProtocol.SNS_PROTOCOL.value -> {
                    SnsMessageBroker(
                        endpoint = effectiveHost,
                        executionMode = mode,
                        resolver = resolver,
                        verbose = true,
                        adminSettings = adminSettings,
                        externalConfig = externalConfig,
                        serverConfig = serverConfig
                    )
                }
                AsyncProtocol.EVENTBRIDGE_PROTOCOL.value -> {
                    EventBridgePublisher(
                        endpoint = effectiveHost,
                        mode = mode,
                        resolver = resolver,
                        verbose = true,
                        settings = adminSettings,
                        externalConfig = externalConfig,
                        serverConfig = serverConfig
                    )
                }
                AsyncProtocol.GOOGLE_PUBSUB_PROTOCOL.value -> {
                    GooglePubSubClient(
                        endpoint = effectiveHost,
                        mode = mode,
                        resolver = resolver,
                        verbose = true,
                        settings = adminSettings,
                        externalConfig = externalConfig,
                        serverConfig = serverConfig
                    )
                }
                else -> throw ContractException("Unsupported protocol: $protocol")
            }
        }

        // Uses the first server of the channel, or the default settings when the channel has none.
        private fun resolveEndpoint(
            asyncSpec: AsyncSpec,
            operation: Operation,
            ralraroConfig: RalraroConfig,
            mode: ExecutionMode,
            defaultSettings: AsyncClientServerConfig
        ): Server {
            // The result is used as the channel's Server list, since its first element is returned
            // as a Server in the catch branch.
            val messageServers = asyncSpec.findServers(operation.channelName)
            return if (messageServers.isNotEmpty()) {
                // Only the first server counts; any later servers for the same channel are
                // ignored.
                val server = messageServers.first()
                try {
                    // The server's protocol selects its settings from the config; any exception thrown
                    // here falls back to the spec's server unchanged.
                    val resolved = AsyncClientServerConfig.loadServer(ralraroConfig, asyncSpec, server.protocol, mode)
                    Server(resolved.host, resolved.host, resolved.protocol)
                } catch (e: Exception) {
                    server
                }
            } else {
                // The channel has no server, so host and protocol come from the default settings
                // built in createClient.
                Server(defaultSettings.host, defaultSettings.host, defaultSettings.protocol)
            }
        }
    }
}
