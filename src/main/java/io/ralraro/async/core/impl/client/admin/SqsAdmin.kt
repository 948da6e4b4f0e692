/*
 * Administers Amazon SQS queues through the BrokerAdmin contract, over one SqsClient that
 * SqsClientFactory builds from the endpoint and the server settings. isAvailable lists the queues;
 * getMessageCounts reads each queue's approximate count of visible and in-flight messages;
 * createDestinations creates only the queues that do not exist yet, a name ending in .fifo as a
 * FIFO queue with content-based deduplication.
 */
package io.ralraro.async.core.impl.client.admin

import io.ralraro.async.core.ExecutionMode
import io.ralraro.async.core.admin2.BrokerAdmin
import io.ralraro.async.core.consoleLogWithTag
import io.ralraro.async.core.debugLogWithTag
import io.ralraro.async.core.internal.admin.factory.SqsClientFactory
import io.ralraro.async.core.serverconfig.AsyncClientServerConfig
import io.ralraro.core.pattern.ContractException
import software.amazon.awssdk.services.sqs.SqsClient
import software.amazon.awssdk.services.sqs.model.QueueAttributeName

class SqsAdmin(
    endpoint: String,
    private val mode: ExecutionMode,
    override val config: AsyncClientServerConfig
) : BrokerAdmin {
    private val client: SqsClient = SqsClientFactory.create(endpoint, config, mode)

    override fun isAvailable(): Boolean {
        return try {
            client.listQueues()
            consoleLogWithTag("SQS server is accessible at the specified endpoint.", mode)
            true
        } catch (e: Exception) {
            consoleLogWithTag("Unable to connect to SQS server: ${e.message}", mode)
            false
        }
    }

    /**
     * Keyed by queue name, the last segment of the queue URL.
     */
    override fun getMessageCounts(): Map<String, Int> {
        return queueUrls().associate { url ->
            val attributes = client.getQueueAttributes {
                it.queueUrl(url).attributeNames(
                    QueueAttributeName.APPROXIMATE_NUMBER_OF_MESSAGES,
                    QueueAttributeName.APPROXIMATE_NUMBER_OF_MESSAGES_NOT_VISIBLE
                )
            }.attributes()
            val count = listOf(
                QueueAttributeName.APPROXIMATE_NUMBER_OF_MESSAGES,
                QueueAttributeName.APPROXIMATE_NUMBER_OF_MESSAGES_NOT_VISIBLE
            ).sumOf { attributes[it]?.toIntOrNull() ?: 0 }
            url.substringAfterLast('/') to count
        }.toSortedMap()
    }

    /**
     * partitions and replicationFactor have no meaning for SQS and are not used.
     */
    override fun createDestinations(destinations: List<String>, partitions: Int, replicationFactor: Short) {
        val existing = queueUrls().map { it.substringAfterLast('/') }.toSet()
        destinations.distinct().forEach { queueName ->
            if (queueName in existing) {
                debugLogWithTag("Queue '$queueName' already exists, skipping creation.", mode)
                return@forEach
            }
            try {
                client.createQueue { request ->
                    request.queueName(queueName)
                    if (queueName.endsWith(".fifo")) {
                        request.attributes(
                            mapOf(
                                QueueAttributeName.FIFO_QUEUE to "true",
                                QueueAttributeName.CONTENT_BASED_DEDUPLICATION to "true"
                            )
                        )
                    }
                }
                consoleLogWithTag("Queue '$queueName' created successfully.", mode)
            } catch (e: Exception) {
                consoleLogWithTag("Error creating queue '$queueName': ${e.message}", mode)
                throw ContractException("Failed to create queue '$queueName': ${e.message}")
            }
        }
    }

    override fun close() {
        client.close()
    }

    private fun queueUrls(): List<String> = client.listQueuesPaginator { }.queueUrls().toList()
}
