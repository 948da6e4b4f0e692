/*
 * Administers Google Cloud Pub/Sub topics through the BrokerAdmin contract, for one project id
 * read from adminProps. The init block builds a single TopicAdminClient. With a non-blank endpoint
 * it uses a plaintext gRPC channel and no credentials; otherwise it uses the library's default
 * credentials. Every method then shares that client until close. isAvailable and
 * createDestinations both list the project's topics, and createDestinations creates only topics
 * whose short names are not already listed. Message counts are not tracked, so getMessageCounts
 * always returns an empty map.
 */
package io.ralraro.async.core.admin2

import com.google.api.gax.core.CredentialsProvider
import com.google.api.gax.core.NoCredentialsProvider
import com.google.api.gax.grpc.GrpcTransportChannel
import com.google.api.gax.rpc.FixedTransportChannelProvider
import com.google.api.gax.rpc.TransportChannelProvider
import com.google.cloud.pubsub.v1.TopicAdminClient
import com.google.cloud.pubsub.v1.TopicAdminSettings
import com.google.pubsub.v1.ProjectName
import com.google.pubsub.v1.TopicName
import io.grpc.ManagedChannelBuilder
import io.ralraro.async.core.ExecutionMode
import io.ralraro.async.core.consoleLogWithTag
import io.ralraro.async.core.debugLogWithTag
import io.ralraro.async.core.serverconfig.AsyncClientServerConfig
import io.ralraro.core.pattern.ContractException

class PubSubAdmin(
    endpoint: String,
    private val mode: ExecutionMode,
    override val config: AsyncClientServerConfig
) : BrokerAdmin {

    /**
     * Falls back to test-project when project.id is absent or not a String. Every project and
     * topic path is built from this id.
     */
    private val projectId: String = config.adminProps["project.id"] as? String ?: "test-project"
    /**
     * Declared after projectId, so projectId is already set when init reads it.
     */
    private val client: TopicAdminClient

    init {
        val settings = TopicAdminSettings.newBuilder().apply {
            if (endpoint.isNotBlank()) {
                // A custom endpoint gets a plaintext channel without credentials
                try {
                    // If createTransportChannelProvider throws, neither setter runs, so the
                    // settings keep the builder's defaults for both the channel and the
                    // credentials.
                    val transportChannelProvider = createTransportChannelProvider(endpoint)
                    val credentialsProvider = NoCredentialsProvider.create()
                    setTransportChannelProvider(transportChannelProvider)
                    setCredentialsProvider(credentialsProvider)
                } catch (e: Exception) {
                    consoleLogWithTag("Invalid Pub/Sub endpoint: $endpoint. Using default endpoint.", mode)
                }
            } else {
                // Without a custom endpoint the channel stays at the builder's default, and only
                // the credentials provider is set.
                setCredentialsProvider(getDefaultCredentialsProvider())
            }
        }.build()

        client = TopicAdminClient.create(settings)
        debugLogWithTag("Google Pub/Sub Admin Client initialized with project: $projectId", mode)
    }

    override fun isAvailable(): Boolean {
        return try {
            val projectName = ProjectName.of(projectId)
            // hasNext forces the first page request and its value is ignored. An empty project
            // therefore still counts as available, because only a thrown exception yields false.
            client.listTopics(projectName).iteratePages().iterator().hasNext()
            consoleLogWithTag("Google Pub/Sub server is accessible.", mode)
            true
        } catch (e: Exception) {
            consoleLogWithTag("Unable to connect to Google Pub/Sub: ${e.message}", mode)
            false
        }
    }

    override fun getMessageCounts(): Map<String, Int> {
        debugLogWithTag("Pub/Sub topics don't maintain message counts (pub/sub model)", mode)
        return emptyMap()
    }

    /**
     * partitions and replicationFactor are not used by this implementation.
     */
    override fun createDestinations(destinations: List<String>, partitions: Int, replicationFactor: Short) {
        try {
            val projectName = ProjectName.of(projectId)

            // iterateAll walks every page of topics. Full names are cut to the part after the last
            // slash, so projects/test-project/topics/orders becomes orders and can be compared
            // with plain destination names.
            val existingTopics = client.listTopics(projectName).iterateAll()
                .map { it.name.substringAfterLast('/') }
                .toSet()

            destinations.forEach { topicName ->
                if (topicName !in existingTopics) {
                    createTopic(topicName)
                    consoleLogWithTag("Topic '$topicName' created successfully.", mode)
                } else {
                    debugLogWithTag("Topic '$topicName' already exists, skipping creation.", mode)
                }
            }
        } catch (e: Exception) {
            // Errors from listing or from createTopic are logged and rethrown unchanged. Topics
            // created before the failure remain.
            consoleLogWithTag("Error creating topics: ${e.message}", mode)
            throw e
        }
    }

    private fun createTopic(topicName: String) {
        try {
            // Builds the full topic path from projectId and the short name. Any failure is
            // rethrown as a ContractException that carries only the name and the message.
            val topic = TopicName.of(projectId, topicName)
            client.createTopic(topic)
        } catch (e: Exception) {
            throw ContractException("Failed to create topic '$topicName': ${e.message}")
        }
    }

    /**
     * Closes the client built in init.
     */
    override fun close() {
        client.close()
    }

    companion object {
        /**
         * usePlaintext means no TLS is negotiated on this channel. endpoint is handed to gRPC as a
         * target, for example host:port.
         */
        private fun createTransportChannelProvider(endpoint: String): TransportChannelProvider {
            return FixedTransportChannelProvider.create(
                GrpcTransportChannel.create(
                    ManagedChannelBuilder.forTarget(endpoint)
                        .usePlaintext()
                        .build()
                )
            )
        }

        /**
         * Public, so code outside this class can get the same default credentials provider.
         */
        fun getDefaultCredentialsProvider(): CredentialsProvider {
            return TopicAdminSettings.defaultCredentialsProviderBuilder().build()
        }
    }
}
