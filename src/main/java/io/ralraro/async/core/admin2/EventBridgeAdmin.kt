/*
 * Administers AWS EventBridge event buses through the BrokerAdmin contract. The init block builds
 * one EventBridgeClient from the region in adminProps, an optional endpoint override and the
 * credentials picked by createCredentialsProvider. Every later call reuses that client until close
 * releases it. isAvailable and createDestinations both send a ListEventBuses request, and
 * createDestinations creates only the buses missing from that listing. Message counts are not
 * tracked, so getMessageCounts always returns an empty map.
 */
package io.ralraro.async.core.admin2

import io.ralraro.async.core.ExecutionMode
import io.ralraro.async.core.consoleLogWithTag
import io.ralraro.async.core.debugLogWithTag
import io.ralraro.async.core.engine.admin.aws.AwsCredentialsFactory
import io.ralraro.async.core.serverconfig.AsyncClientServerConfig
import io.ralraro.core.pattern.ContractException
import java.net.URI
import software.amazon.awssdk.auth.credentials.AwsBasicCredentials
import software.amazon.awssdk.auth.credentials.AwsCredentialsProvider
import software.amazon.awssdk.auth.credentials.DefaultCredentialsProvider
import software.amazon.awssdk.auth.credentials.StaticCredentialsProvider
import software.amazon.awssdk.regions.Region
import software.amazon.awssdk.services.eventbridge.EventBridgeClient
import software.amazon.awssdk.services.eventbridge.model.CreateEventBusRequest

class EventBridgeAdmin(
    endpoint: String,
    private val mode: ExecutionMode,
    override val config: AsyncClientServerConfig
) : BrokerAdmin {
    /**
     * Built once in init and shared by every method until close.
     */
    private val client: EventBridgeClient

    init {
        val builder = EventBridgeClient.builder()

        // If the region entry is missing or is not a String, it falls back to us-east-1; for
        // example, an Int value fails the safe cast and is ignored.
        val region = config.adminProps["region"] as? String ?: "us-east-1"
        builder.region(Region.of(region))

        // A blank endpoint keeps the SDK's default endpoint for the chosen region.
        if (endpoint.isNotBlank()) {
            // URI.create throws on malformed input, such as an endpoint containing a space. The
            // catch logs this and lets construction go on without an override.
            try {
                builder.endpointOverride(URI.create(endpoint))
            } catch (e: Exception) {
                consoleLogWithTag("Invalid endpoint URI: $endpoint. Using default endpoint.", mode)
            }
        }

        builder.credentialsProvider(createCredentialsProvider(config))

        client = builder.build()

        debugLogWithTag("EventBridge Admin Client initialized with endpoint: $endpoint", mode)
    }

    override fun isAvailable(): Boolean {
        return try {
            // The response is discarded. Only whether the call throws matters, so any SDK or
            // network failure turns into false.
            client.listEventBuses { builder ->
                builder.build()
            }
            consoleLogWithTag("EventBridge server is accessible at the specified endpoint.", mode)
            true
        } catch (e: Exception) {
            consoleLogWithTag("Unable to connect to EventBridge server: ${e.message}", mode)
            false
        }
    }

    override fun getMessageCounts(): Map<String, Int> {
        debugLogWithTag("EventBridge event buses don't maintain message counts (event-driven model)", mode)
        return emptyMap()
    }

    /**
     * partitions and replicationFactor are not used by this implementation.
     */
    override fun createDestinations(destinations: List<String>, partitions: Int, replicationFactor: Short) {
        try {
            // The bus names are collected into a set once, so each destination check is a set
            // lookup rather than another API call.
            val existingBuses = client.listEventBuses { builder ->
                builder.build()
            }.eventBuses().map { it.name() }.toSet()

            // A name equal to default is skipped before the existence check, so it is never
            // created even if the listing does not include it.
            destinations.forEach { busName ->
                if (busName == "default") {
                    debugLogWithTag("Event bus 'default' is a system event bus, skipping creation.", mode)
                    return@forEach
                }
                if (busName !in existingBuses) {
                    createEventBus(busName)
                    consoleLogWithTag("Event bus '$busName' created successfully.", mode)
                } else {
                    debugLogWithTag("Event bus '$busName' already exists, skipping creation.", mode)
                }
            }
        } catch (e: Exception) {
            // Any failure is logged and rethrown unchanged, including a ContractException from
            // createEventBus. Buses created earlier in the loop stay in place.
            consoleLogWithTag("Error creating event buses: ${e.message}", mode)
            throw e
        }
    }

    /**
     * Wraps any SDK error in a ContractException that carries the bus name and the original
     * message. Only that message text is passed on, not the exception object.
     */
    private fun createEventBus(name: String) {
        try {
            client.createEventBus(
                CreateEventBusRequest.builder()
                    .name(name)
                    .build()
            )
        } catch (e: Exception) {
            throw ContractException("Failed to create event bus '$name': ${e.message}")
        }
    }

    /**
     * Closes the client built in init.
     */
    override fun close() {
        client.close()
    }

    companion object {

        // Static credentials when both keys are configured, otherwise the default AWS provider chain
        fun createCredentialsProvider(config: AsyncClientServerConfig): AwsCredentialsProvider {
            val props = config.adminProps

            val accessKeyId = props[AwsCredentialsFactory.ACCESS_KEY_ID] as? String
            val secretAccessKey = props[AwsCredentialsFactory.SECRET_ACCESS_KEY] as? String

            // A partial pair also falls to the default chain. Examples are a key id with a blank
            // secret, or a key held as a non-String value.
            return if (!accessKeyId.isNullOrBlank() && !secretAccessKey.isNullOrBlank()) {
                StaticCredentialsProvider.create(
                    AwsBasicCredentials.create(accessKeyId, secretAccessKey)
                )
            } else {
                DefaultCredentialsProvider.create()
            }
        }
    }
}
