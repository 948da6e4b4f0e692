/*
 * Resolves which message-broker server and schema registry an AsyncAPI spec run should use, given
 * a test or mock execution mode. Each public loader first fetches the raw config map for the
 * spec's file with loadConfigMap, then Jackson converts that map into AsyncClientServerConfigs.
 * Servers are matched by protocol, ignoring case. When the config has no usable match, the loader
 * falls back to a server from the spec's servers list, and then to the non-empty value read for
 * HOST_CONNECTION_STRING. Lookups that still fail end in a ContractException. The only shared
 * state is the Kotlin-aware object mapper.
 */
package io.ralraro.async.core.serverconfig

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.registerKotlinModule
import io.ralraro.async.core.ExecutionMode
import io.ralraro.async.core.withTag
import io.ralraro.async.core.asyncapi.model.Server
import io.ralraro.async.core.constants.AsyncProtocol
import io.ralraro.async.core.constants.read
import io.ralraro.async.core.spec.AsyncSpec
import io.ralraro.core.RalraroConfig
import io.ralraro.core.pattern.ContractException

/**
 * Fields bind to the JSON keys host, protocol, adminCredentials and client, and unknown keys are
 * ignored. host and protocol have no defaults, so converting a server entry that lacks either
 * fails.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
data class AsyncClientServerConfig(
    @JsonProperty("host") val host: String,
    @JsonProperty("protocol") val protocol: String,
    @JsonProperty("adminCredentials") val adminProps: Map<String, Any> = emptyMap(),
    @JsonProperty("client") val clientProps: ClientConfig = ClientConfig()
) {
    companion object {
        /**
         * Registering the Kotlin module lets Jackson build these data classes through their
         * constructors and apply their default values.
         */
        private val objectMapper = ObjectMapper().registerKotlinModule()

        /**
         * Loads schema registry configuration for the given execution mode and spec.
         * @param ralraroConfig The Ralraro configuration
         * @param asyncSpec The AsyncAPI specification
         * @param executionMode The execution mode (TEST or MOCK)
         * @return SchemaRegistryProps? or null
         */
        fun loadSchemaRegistry(
            ralraroConfig: RalraroConfig,
            asyncSpec: AsyncSpec,
            executionMode: ExecutionMode
        ): SchemaRegistryProps? {
            // For an execution mode other than TEST or MOCK this map is empty.
            val configMap = loadConfigMap(ralraroConfig, asyncSpec, executionMode)
            // Only the schemaRegistry key matters here, so a missing key, or an empty map, yields
            // null.
            val configData = objectMapper.convertValue(configMap, AsyncClientServerConfigs::class.java)
            return configData.schemaRegistryProps
        }

        /**
         * Loads the server config for the given execution mode, spec and protocol.
         * Searches through all servers in the ralraro config to find a matching protocol.
         * If not found in config, falls back to the server from the AsyncAPI specification
         * that matches the requested protocol, or to HOST_CONNECTION_STRING when the
         * specification defines no servers.
         *
         * @param ralraroConfig The Ralraro configuration
         * @param asyncSpec The AsyncAPI specification
         * @param protocol The protocol to filter by (e.g., "kafka")
         * @throws ContractException if no server spec matches the requested protocol
         * @throws ContractException if no server configuration is available or passed in the config for any protocol
         * @return Server configuration matching the requested protocol
         */
        fun loadServer(
            ralraroConfig: RalraroConfig,
            asyncSpec: AsyncSpec,
            protocol: String,
            executionMode: ExecutionMode
        ): AsyncClientServerConfig {
            val configMap = loadConfigMap(ralraroConfig, asyncSpec, executionMode)

            // Any exception from the lookup sends control to the spec fallback, including a config
            // entry that fails conversion. Callers therefore only see the ContractException raised
            // by the fallback.
            return try {
                configMap.findServerByProtocol(protocol, executionMode, asyncSpec)
            } catch (e: Exception) {
                asyncSpec.fallbackServer(protocol, executionMode)
            }
        }

        /**
         * Loads the default server config for the given execution mode and spec.
         * Attempts to find a server in the config with the protocol of the first server
         * in the specification.
         *
         * If not found in config, falls back to the first server from the AsyncAPI specification.
         * If the specification has no usable server, the first server in the config is used.
         *
         * @param ralraroConfig The Ralraro configuration
         * @param asyncSpec The AsyncAPI specification
         * @return First server configuration, preferring servers from config over the specification
         */
        fun loadDefaultServer(
            ralraroConfig: RalraroConfig,
            asyncSpec: AsyncSpec,
            executionMode: ExecutionMode
        ): AsyncClientServerConfig {
            val configMap = loadConfigMap(ralraroConfig, asyncSpec, executionMode)
            val specServers = asyncSpec.servers()

            // The protocol of the first entry in servers decides which config server to prefer.
            // Example: if that entry says "kafka" and the config lists an amqp server and a Kafka
            // server, the Kafka one is returned. If the config has no Kafka server, that first
            // entry's host is used with the normalized protocol. With no entries, or no protocol
            // on the first one, the first config server is returned.
            return specServers.firstOrNull()?.protocol?.let { protocol ->
                try {
                    configMap.findServerByProtocol(protocol, executionMode, asyncSpec)
                } catch (e: Exception) {
                    if (specServers.isEmpty()) {
                        configMap.findFirstServer(executionMode, asyncSpec)
                    } else {
                        specServers.first().run {
                            this.createServerForProtocol(protocol)
                        }
                    }
                }
            } ?: configMap.findFirstServer(executionMode, asyncSpec)
        }

        /**
         * Loads the raw config map for the given execution mode and spec.
         */
        private fun loadConfigMap(
            ralraroConfig: RalraroConfig,
            asyncSpec: AsyncSpec,
            executionMode: ExecutionMode
        ): Map<String, Any> {
            // Both branches look up the spec by its normalized config path under "ASYNCAPI". Every
            // other mode gets an empty map, so the downstream lookups fall through to the spec or
            // throw.
            return when (executionMode) {
                ExecutionMode.TEST -> ralraroConfig.testConfigFor(
                    asyncSpec.executionInfo.normalizedFilePathFromConfig, "ASYNCAPI"
                )

                ExecutionMode.MOCK -> ralraroConfig.stubConfigFor(
                    asyncSpec.executionInfo.normalizedFilePathFromConfig, "ASYNCAPI"
                )

                else -> emptyMap()
            }
        }

        /**
         * Finds the first server in the config map.
         * Throws if the map is empty or defines no server.
         */
        private fun Map<String, Any>.findFirstServer(
            executionMode: ExecutionMode,
            asyncSpec: AsyncSpec
        ): AsyncClientServerConfig = takeIf { it.isNotEmpty() }?.let {
            // An empty servers list also gives null here, which leads to the ContractException
            // below.
            objectMapper.convertValue(it, AsyncClientServerConfigs::class.java)
                .servers.firstOrNull()
        } ?: throw ContractException(
            "No server configuration found in ${executionMode.name.lowercase()} config and no servers " +
                    "defined in specification '${asyncSpec.executionInfo.filePathFromConfig}'".withTag(
                        executionMode
                    )
        )

        /**
         * Finds the server from the config map that matches the requested protocol.
         * Throws if no server matches.
         */
        private fun Map<String, Any>.findServerByProtocol(
            protocol: String,
            executionMode: ExecutionMode,
            asyncSpec: AsyncSpec
        ): AsyncClientServerConfig {
            val configData = objectMapper.convertValue(this, AsyncClientServerConfigs::class.java)
            // Matching ignores case, and the first match wins when several config servers share a
            // protocol.
            return configData.servers.find {
                it.protocol.equals(protocol, ignoreCase = true)
            } ?: throw ContractException(
                "No server configuration found for protocol '$protocol' in ${executionMode.name.lowercase()} " +
                        "config for specification '${asyncSpec.executionInfo.filePathFromConfig}'".withTag(
                            executionMode
                        )
            )
        }

        /**
         * Checks for a fallback server in the specification, or the HOST_CONNECTION_STRING setting
         * when the specification defines no servers.
         */
        private fun AsyncSpec.fallbackServer(
            requestedProtocol: String,
            executionMode: ExecutionMode
        ): AsyncClientServerConfig {
            // Fallbacks run in order: a spec server with the requested protocol, then the
            // HOST_CONNECTION_STRING value if it is non-empty, then a ContractException. If the
            // spec has servers but none matches, firstServerByProtocol throws from inside let.
            // That exception propagates, so HOST_CONNECTION_STRING is only consulted when servers
            // is empty.
            return servers().takeIf { it.isNotEmpty() }
                ?.let {
                    // The qualified this passes the spec itself, not the list, so the error
                    // message can name the spec file.
                    val serverSpec = it.firstServerByProtocol(requestedProtocol, this@fallbackServer, executionMode)
                    serverSpec.createServerForProtocol(requestedProtocol)
                }
                ?: read("HOST_CONNECTION_STRING").takeIf { it.isNotEmpty() }
                    ?.let { AsyncClientServerConfig(host = it, protocol = requestedProtocol) }
                ?: throw ContractException(
                    "No server configuration found in ${executionMode.name.lowercase()} config and no servers " +
                            "defined in specification " +
                            "'${executionInfo.filePathFromConfig}' " +
                            "for protocol '$requestedProtocol'".withTag(executionMode)
                )
        }

        /**
         * Finds the first server in the list matching the requested protocol.
         * Throws if no server matches.
         */
        private fun List<Server>.firstServerByProtocol(
            protocol: String,
            asyncSpec: AsyncSpec,
            executionMode: ExecutionMode
        ): Server =
            firstOrNull { it.protocol.equals(protocol, ignoreCase = true) }
                ?: throw ContractException(
                    "No server found for protocol '$protocol' in specification " +
                            "'${asyncSpec.executionInfo.filePathFromConfig}'".withTag(executionMode)
                )

        /**
         * Creates a server configuration using this server's host and the given protocol.
         */
        private fun Server.createServerForProtocol(protocol: String): AsyncClientServerConfig {
            // Admin and client settings take their defaults, because a spec server supplies only a
            // host.
            return AsyncClientServerConfig(
                host = this.host,
                protocol = AsyncProtocol.entries.first { it.value.equals(protocol, ignoreCase = true) }.value,
                adminProps = emptyMap(),
                clientProps = ClientConfig()
            )
        }
    }
}
