/*
 * Administers a Kafka cluster through the BrokerAdmin contract, over one Kafka AdminClient built
 * from the bootstrap servers and the admin settings of the server config. isAvailable asks the
 * cluster to describe itself; getMessageCounts counts the records each non-internal topic holds as
 * the sum over its partitions of the end offset less the earliest offset; createDestinations
 * creates only the topics the cluster does not list yet.
 */
package io.ralraro.async.core.impl.client.admin

import io.ralraro.async.core.ExecutionMode
import io.ralraro.async.core.admin2.BrokerAdmin
import io.ralraro.async.core.consoleLogWithTag
import io.ralraro.async.core.debugLogWithTag
import io.ralraro.async.core.serverconfig.AsyncClientServerConfig
import io.ralraro.core.pattern.ContractException
import java.util.Properties
import java.util.concurrent.TimeUnit
import org.apache.kafka.clients.admin.Admin
import org.apache.kafka.clients.admin.AdminClientConfig
import org.apache.kafka.clients.admin.NewTopic
import org.apache.kafka.clients.admin.OffsetSpec
import org.apache.kafka.common.TopicPartition

class KafkaAdmin(
    private val bootstrapServers: String,
    private val mode: ExecutionMode,
    override val config: AsyncClientServerConfig
) : BrokerAdmin {
    /**
     * Built once and shared by every call until close. Admin settings from the config override the
     * defaults, so for example a security protocol can be set there.
     */
    private val admin: Admin = Admin.create(Properties().apply {
        put(AdminClientConfig.BOOTSTRAP_SERVERS_CONFIG, bootstrapServers)
        put(AdminClientConfig.REQUEST_TIMEOUT_MS_CONFIG, TIMEOUT_MS.toInt())
        put(AdminClientConfig.DEFAULT_API_TIMEOUT_MS_CONFIG, TIMEOUT_MS.toInt())
        putAll(config.adminProps)
    })

    override fun isAvailable(): Boolean {
        return try {
            val nodes = admin.describeCluster().nodes().get(TIMEOUT_MS, TimeUnit.MILLISECONDS)
            consoleLogWithTag("Kafka broker(s) reachable at $bootstrapServers (${nodes.size} node(s)).", mode)
            nodes.isNotEmpty()
        } catch (e: Exception) {
            consoleLogWithTag("Unable to connect to Kafka at $bootstrapServers: ${e.message}", mode)
            false
        }
    }

    override fun getMessageCounts(): Map<String, Int> {
        val topics = admin.listTopics().names().get(TIMEOUT_MS, TimeUnit.MILLISECONDS)
        if (topics.isEmpty()) return emptyMap()

        val partitions = admin.describeTopics(topics).allTopicNames().get(TIMEOUT_MS, TimeUnit.MILLISECONDS)
            .values.flatMap { description ->
                description.partitions().map { TopicPartition(description.name(), it.partition()) }
            }
        val earliest = offsets(partitions, OffsetSpec.earliest())
        val latest = offsets(partitions, OffsetSpec.latest())

        return partitions.groupBy { it.topic() }.mapValues { (_, topicPartitions) ->
            topicPartitions.sumOf { (latest[it] ?: 0L) - (earliest[it] ?: 0L) }.toInt()
        }.toSortedMap()
    }

    override fun createDestinations(destinations: List<String>, partitions: Int, replicationFactor: Short) {
        val existing = admin.listTopics().names().get(TIMEOUT_MS, TimeUnit.MILLISECONDS)
        val missing = destinations.distinct().filterNot { it in existing }
        existing.intersect(destinations.toSet()).forEach {
            debugLogWithTag("Topic '$it' already exists, skipping creation.", mode)
        }
        if (missing.isEmpty()) return

        try {
            admin.createTopics(missing.map { NewTopic(it, partitions, replicationFactor) })
                .all().get(TIMEOUT_MS, TimeUnit.MILLISECONDS)
            missing.forEach { consoleLogWithTag("Topic '$it' created successfully.", mode) }
        } catch (e: Exception) {
            val reason = e.cause?.message ?: e.message
            consoleLogWithTag("Error creating topics $missing: $reason", mode)
            throw ContractException("Failed to create topics $missing: $reason")
        }
    }

    override fun close() {
        admin.close()
    }

    private fun offsets(partitions: List<TopicPartition>, spec: OffsetSpec): Map<TopicPartition, Long> {
        return admin.listOffsets(partitions.associateWith { spec }).all().get(TIMEOUT_MS, TimeUnit.MILLISECONDS)
            .mapValues { it.value.offset() }
    }

    companion object {
        private const val TIMEOUT_MS = 10000L
    }
}
