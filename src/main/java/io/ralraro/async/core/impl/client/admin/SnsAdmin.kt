/*
 * Administers Amazon SNS topics through the BrokerAdmin contract, over one SnsClient built from the
 * region in the admin settings, an optional endpoint override and the credentials picked by
 * AwsCredentialsFactory. isAvailable lists the topics; createDestinations creates only the topics
 * whose names are not listed yet. SNS keeps no messages, so getMessageCounts returns an empty map.
 */
package io.ralraro.async.core.impl.client.admin

import io.ralraro.async.core.ExecutionMode
import io.ralraro.async.core.admin2.BrokerAdmin
import io.ralraro.async.core.consoleLogWithTag
import io.ralraro.async.core.debugLogWithTag
import io.ralraro.async.core.engine.admin.aws.AwsCredentialsFactory
import io.ralraro.async.core.serverconfig.AsyncClientServerConfig
import io.ralraro.core.pattern.ContractException
import java.net.URI
import software.amazon.awssdk.regions.Region
import software.amazon.awssdk.services.sns.SnsClient

class SnsAdmin(
    endpoint: String,
    private val mode: ExecutionMode,
    override val config: AsyncClientServerConfig
) : BrokerAdmin {
    private val client: SnsClient

    init {
        val builder = SnsClient.builder()
            .region(Region.of(config.adminProps["region"] as? String ?: "us-east-1"))
        if (endpoint.isNotBlank()) {
            try {
                builder.endpointOverride(URI.create(endpoint))
            } catch (e: Exception) {
                consoleLogWithTag("Invalid SNS endpoint URI: $endpoint. Using default endpoint.", mode)
            }
        }
        builder.credentialsProvider(AwsCredentialsFactory.credentialsFor(config))
        client = builder.build()
        debugLogWithTag("SNS Admin Client initialized with endpoint: $endpoint", mode)
    }

    override fun isAvailable(): Boolean {
        return try {
            client.listTopics()
            consoleLogWithTag("SNS server is accessible at the specified endpoint.", mode)
            true
        } catch (e: Exception) {
            consoleLogWithTag("Unable to connect to SNS server: ${e.message}", mode)
            false
        }
    }

    override fun getMessageCounts(): Map<String, Int> {
        debugLogWithTag("SNS topics don't keep messages, so there are no message counts (pub/sub model)", mode)
        return emptyMap()
    }

    /**
     * partitions and replicationFactor have no meaning for SNS and are not used. Topic names are
     * compared with the last segment of each listed topic ARN.
     */
    override fun createDestinations(destinations: List<String>, partitions: Int, replicationFactor: Short) {
        val existing = client.listTopicsPaginator().topics().map { it.topicArn().substringAfterLast(':') }.toSet()
        destinations.distinct().forEach { topicName ->
            if (topicName in existing) {
                debugLogWithTag("Topic '$topicName' already exists, skipping creation.", mode)
                return@forEach
            }
            try {
                client.createTopic { request ->
                    request.name(topicName)
                    if (topicName.endsWith(".fifo")) request.attributes(mapOf("FifoTopic" to "true"))
                }
                consoleLogWithTag("Topic '$topicName' created successfully.", mode)
            } catch (e: Exception) {
                consoleLogWithTag("Error creating topic '$topicName': ${e.message}", mode)
                throw ContractException("Failed to create topic '$topicName': ${e.message}")
            }
        }
    }

    override fun close() {
        client.close()
    }
}
