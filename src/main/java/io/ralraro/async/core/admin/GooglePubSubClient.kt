/*
 * Publishes messages to Google Pub/Sub topics and listens on them for async contract runs, talking
 * either to an emulator over plaintext gRPC with no credentials or to Google Cloud with
 * credentials from PubSubAdmin. execute resolves or takes a message, sends it through a
 * Publisher cached per topic, and wraps the outcome and elapsed time in an AsyncResult.
 * startListening starts a thread that creates a fresh subscription and builds a Subscriber, whose
 * receiver turns each message into a MessageValue and acks or nacks it; the thread then blocks
 * until that Subscriber terminates. The publisher map, thread list and subscriber list are shared,
 * each guarded by its own lock, and stop tears them down in that thread, subscriber, publisher
 * order, then shuts down the emulator channels.
 */
package io.ralraro.async.core.admin

import com.google.api.gax.core.NoCredentialsProvider
import com.google.api.gax.grpc.GrpcTransportChannel
import com.google.api.gax.rpc.FixedTransportChannelProvider
import com.google.cloud.pubsub.v1.AckReplyConsumer
import com.google.cloud.pubsub.v1.MessageReceiver
import com.google.cloud.pubsub.v1.Publisher
import com.google.cloud.pubsub.v1.Subscriber
import com.google.cloud.pubsub.v1.SubscriptionAdminClient
import com.google.cloud.pubsub.v1.SubscriptionAdminSettings
import com.google.protobuf.ByteString
import com.google.pubsub.v1.ProjectSubscriptionName
import com.google.pubsub.v1.PubsubMessage
import com.google.pubsub.v1.PushConfig
import com.google.pubsub.v1.Subscription
import com.google.pubsub.v1.TopicName
import io.grpc.ManagedChannel
import io.grpc.ManagedChannelBuilder
import io.ralraro.async.core.ExecutionMode
import io.ralraro.async.core.admin2.PubSubAdmin
import io.ralraro.async.core.consoleLogWithTag
import io.ralraro.async.core.debugLogWithTag
import io.ralraro.async.core.withTag
import io.ralraro.async.core.config.AsyncExternalConfig
import io.ralraro.async.core.constants.AsyncProtocol
import io.ralraro.async.core.constants.newLine
import io.ralraro.async.core.exchange.AsyncResult
import io.ralraro.async.core.exchange.MessageResult
import io.ralraro.async.core.exchange2.Operation
import io.ralraro.async.core.exchange2.OperationExchange
import io.ralraro.async.core.message.MessageValue
import io.ralraro.async.core.report.TimeoutConfig
import io.ralraro.async.core.serverconfig.AsyncClientServerConfig
import io.ralraro.core.Resolver
import io.ralraro.core.Result
import io.ralraro.core.pattern.ContractException
import io.ralraro.core.value.BinaryValue
import org.joda.time.Instant
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * A blank endpoint selects Google Cloud with real credentials, and any other value is used as an
 * emulator gRPC target.
 */
class GooglePubSubClient(
    endpoint: String,
    private val mode: ExecutionMode,
    private val resolver: Resolver,
    private val verbose: Boolean = true,
    private val settings: TimeoutConfig,
    override val externalConfig: AsyncExternalConfig,
    private val serverConfig: AsyncClientServerConfig,
    override val protocol: AsyncProtocol = AsyncProtocol.GOOGLE_PUBSUB_PROTOCOL,
) : AdminClient {
    override val adminSettings: TimeoutConfig
        get() = settings

    override val clientSettings: AsyncClientServerConfig
        get() = serverConfig

    /**
     * Keyed by topic name, filled lazily by getPublisher and reused by every later publish to that
     * topic until stop clears it.
     */
    private val publishers = mutableMapOf<String, Publisher>()
    /**
     * Listening threads registered by startListening, so that stop can interrupt and join them.
     */
    private val threads = mutableListOf<Thread>()
    /**
     * Filled by runSubscriber before it releases the readiness latch; stop shuts these down, which
     * releases the blocked listening threads.
     */
    private val subscribers = mutableListOf<Subscriber>()
    /**
     * Plaintext channels built for the emulator. Clients over a fixed channel provider never close
     * them, so stop shuts them down.
     */
    private val emulatorChannels = mutableListOf<ManagedChannel>()
    /**
     * Null means no emulator: every builder below checks it and falls back to PubSubAdmin
     * credentials on the default channel.
     */
    private val emulatorEndpoint = endpoint.takeIf { it.isNotBlank() }
    /**
     * Only a String value is used; a missing or non-String "project.id" falls back to
     * "test-project".
     */
    private val projectId: String = (serverConfig.adminProps["project.id"] as? String) ?: "test-project"

    init {
        debugLogWithTag("Google Pub/Sub Client initialized with project: $projectId", mode)
    }

    private fun logTopic(topic: String) {
        val location = emulatorEndpoint ?: "Google Cloud"
        consoleLogWithTag("Using Pub/Sub topic: $topic at $location", mode)
    }

    override fun execute(
        operation: Operation,
        exchange: OperationExchange,
        message: MessageValue?
    ): AsyncResult {
        val timeStarted = Instant.now()
        // An explicit message takes priority; otherwise the operation's pattern is resolved
        // into a sample message.
        val valueToBePublished = message ?: operation.resolve(resolver)

        if (verbose)
            consoleLogWithTag("Publishing a message to Pub/Sub topic '${operation.channelName}':\n${valueToBePublished.toPrettyString()}", mode)

        // publishToTopic blocks until the broker returns a message id, so timeTaken includes that
        // round trip; its ContractException, like any other Exception, becomes a failed result
        // instead of propagating.
        return try {
            logTopic(operation.channelName)
            publishToTopic(operation.channelName, valueToBePublished)
            AsyncResult(
                MessageResult.create(valueToBePublished, Result.Success(), AsyncProtocol.GOOGLE_PUBSUB_PROTOCOL, operation.messagePattern),
                operationExchange = exchange,
                duration = Instant.now().millis - timeStarted.millis
            )
        } catch (e: Exception) {
            // Unlike the success branch, the failure result is built without the operation's
            // message pattern.
            AsyncResult(
                MessageResult.create(valueToBePublished, Result.Failure(e.message ?: "Some error occurred while publishing the message"), AsyncProtocol.GOOGLE_PUBSUB_PROTOCOL),
                operationExchange = exchange,
                duration = Instant.now().millis - timeStarted.millis
            )
        }
    }

    override fun startListening(
        host: String,
        mode: ExecutionMode,
        topic: String,
        onMessage: (MessageValue) -> Unit
    ): Thread {
        consoleLogWithTag("Subscribing to Pub/Sub topic: '$topic'...", mode)

        // Released by runSubscriber once the Subscriber is built and registered, which happens
        // after the subscription is created.
        val subscriberReady = CountDownLatch(1)
        val thread = Thread { runSubscriberThread(this, topic, onMessage, subscriberReady, mode) }
        thread.start()

        // Waits at most ten seconds; if the latch is not released by then, for example because
        // runSubscriber threw before counting down, the method continues regardless.
        subscriberReady.await(10, TimeUnit.SECONDS)

        synchronized(threads) {
            threads.add(thread)
        }

        return thread
    }

    companion object {
        /**
         * Runs on the listening thread. An InterruptedException, thrown directly or as the cause
         * of another error, is logged at debug level and ends the thread quietly; any other
         * failure is logged and rethrown, ending the thread with an uncaught error.
         */
        private fun runSubscriberThread(
            client: GooglePubSubClient,
            topic: String,
            onMessage: (MessageValue) -> Unit,
            subscriberReady: CountDownLatch,
            mode: ExecutionMode
        ) {
            try {
                client.runSubscriber(topic, onMessage, subscriberReady)
            } catch (e: InterruptedException) {
                debugLogWithTag("The subscriber thread is interrupted. Shutting down the subscriber..", mode)
            } catch (e: Throwable) {
                if (e.cause is InterruptedException) {
                    debugLogWithTag("The subscriber thread is interrupted. Shutting down the subscriber. Reason/s: ${e.message}", mode)
                } else {
                    consoleLogWithTag("Failed to subscribe to Pub/Sub topic '$topic':$newLine${e.message}", mode)
                    consoleLogWithTag("Ensure that Google Pub/Sub is accessible at the specified endpoint.", mode)
                    throw e
                }
            }
        }

        /**
         * Message attributes become headers and the raw data becomes a BinaryValue. The message is
         * acked only after onMessage returns normally; any Exception from conversion or the
         * callback leads to a nack, so Pub/Sub may redeliver it.
         */
        private fun handleMessage(
            topic: String,
            onMessage: (MessageValue) -> Unit,
            client: GooglePubSubClient,
            message: PubsubMessage,
            consumer: AckReplyConsumer
        ) {
            try {
                val headers = message.attributesMap.toMap()
                val body = BinaryValue(message.data.toByteArray())
                val messageValue = MessageValue.create(topic, headers, body)
                onMessage(messageValue)
                consumer.ack()
            } catch (e: Exception) {
                consoleLogWithTag("Error processing Pub/Sub message: ${e.message}", client.mode)
                consumer.nack()
            }
        }
    }

    /**
     * Threads are interrupted and each joined for at most one second. Then each subscriber is
     * given up to five seconds to stop, and each publisher is shut down with up to five seconds to
     * drain. The lock on threads is taken before the subscriber and publisher locks.
     */
    override fun stop() {
        synchronized(threads) {
            threads.forEach { it.interrupt() }
            threads.forEach { it.join(1000) }
            threads.clear()

            synchronized(subscribers) {
                subscribers.forEach { subscriber ->
                    try {
                        // A failure here is only logged, so the remaining subscribers and the
                        // publishers are still shut down.
                        subscriber.stopAsync().awaitTerminated(5, TimeUnit.SECONDS)
                    } catch (e: Exception) {
                        debugLogWithTag("Error stopping subscriber: ${e.message}", mode)
                    }
                }
                subscribers.clear()
            }

            synchronized(publishers) {
                publishers.values.forEach { publisher ->
                    try {
                        // shutdown comes before awaitTermination so that publishes still pending
                        // can be sent before the publisher closes.
                        publisher.shutdown()
                        publisher.awaitTermination(5, TimeUnit.SECONDS)
                    } catch (e: Exception) {
                        debugLogWithTag("Error shutting down publisher: ${e.message}", mode)
                    }
                }
                publishers.clear()
            }

            synchronized(emulatorChannels) {
                emulatorChannels.forEach { it.shutdown() }
                emulatorChannels.clear()
            }
        }
    }

    private fun emulatorChannel(endpoint: String): ManagedChannel {
        val channel = ManagedChannelBuilder.forTarget(endpoint).usePlaintext().build()
        synchronized(emulatorChannels) { emulatorChannels.add(channel) }
        return channel
    }

    /**
     * Runs on the thread created by startListening and returns only when the Subscriber
     * terminates.
     */
    private fun runSubscriber(
        topic: String,
        onMessage: (MessageValue) -> Unit,
        subscriberReady: CountDownLatch
    ) {
        val topicName = TopicName.of(projectId, topic)
        logTopic(topic)
        // The millisecond suffix makes each call's subscription distinct; mode TEST, topic orders
        // and time 1000 give "ralraro-TEST-orders-1000". Each listener therefore receives its
        // own copy of each message published after its subscription exists.
        val subscriptionId = "ralraro-${mode.name}-${topic}-${System.currentTimeMillis()}"
        val subscriptionName = ProjectSubscriptionName.of(projectId, subscriptionId)

        // Must run before the Subscriber starts, since a Subscriber can only pull from an existing
        // subscription.
        ensureSubscription(subscriptionName, topicName)

        val subscriberBuilder = Subscriber.newBuilder(subscriptionName, MessageReceiver { message, consumer ->
            handleMessage(topic, onMessage, this, message, consumer)
        })

        if (emulatorEndpoint != null) {
            // Each subscriber opens its own plaintext channel to the emulator.
            val channel = emulatorChannel(emulatorEndpoint)
            val channelProvider = FixedTransportChannelProvider.create(GrpcTransportChannel.create(channel))
            val credentialsProvider = NoCredentialsProvider.create()
            subscriberBuilder.setChannelProvider(channelProvider).setCredentialsProvider(credentialsProvider)
        } else {
            subscriberBuilder.setCredentialsProvider(PubSubAdmin.getDefaultCredentialsProvider())
        }

        val subscriber = subscriberBuilder.build()

        synchronized(subscribers) {
            subscribers.add(subscriber)
        }

        // Counted down before startAsync, so startListening can return before the Subscriber is
        // actually pulling messages.
        subscriberReady.countDown()

        consoleLogWithTag("Subscriber started listening to Pub/Sub topic '$topic' via subscription '$subscriptionId'", mode)
        subscriber.startAsync()
        // Blocks until stop calls stopAsync on this Subscriber or the Subscriber fails.
        subscriber.awaitTerminated()

        consoleLogWithTag("Stopped listening to Pub/Sub topic: $topic", mode)
    }

    /**
     * Creates a pull subscription, because the push config is the default instance, with a
     * ten-second ack deadline. Any creation error, such as an existing subscription or a missing
     * topic, is only logged at debug level, and the caller proceeds. The admin client is closed by
     * use either way.
     */
    private fun ensureSubscription(subscriptionName: ProjectSubscriptionName, topicName: TopicName) {
        val adminSettingsBuilder = SubscriptionAdminSettings.newBuilder()
        if (emulatorEndpoint != null) {
            val channel = emulatorChannel(emulatorEndpoint)
            val channelProvider = FixedTransportChannelProvider.create(GrpcTransportChannel.create(channel))
            adminSettingsBuilder.setTransportChannelProvider(channelProvider).setCredentialsProvider(NoCredentialsProvider.create())
        } else {
            adminSettingsBuilder.setCredentialsProvider(PubSubAdmin.getDefaultCredentialsProvider())
        }

        SubscriptionAdminClient.create(adminSettingsBuilder.build()).use { client ->
            try {
                client.createSubscription(
                    Subscription.newBuilder()
                        .setName(subscriptionName.toString())
                        .setTopic(topicName.toString())
                        .setPushConfig(PushConfig.getDefaultInstance())
                        .setAckDeadlineSeconds(10)
                        .build()
                )
                debugLogWithTag("Created subscription: ${subscriptionName.subscription}", mode)
            } catch (e: Exception) {
                debugLogWithTag("Subscription creation info: ${e.message}", mode)
            }
        }
    }

    /**
     * The payload bytes become the message data, and each header becomes a string attribute via
     * toString.
     */
    private fun publishToTopic(topic: String, value: MessageValue) {
        val publisher = getPublisher(topic)

        try {
            val pubsubMessage = PubsubMessage.newBuilder()
                .setData(ByteString.copyFrom(value.payloadAsBytes()))
                .apply {
                    if (value.headers.isNotEmpty()) {
                        value.headers.forEach { (key, value) ->
                            putAttributes(key, value.toString())
                        }
                    }
                }
                .build()

            val future = publisher.publish(pubsubMessage)
            // Blocks until the publish completes or fails.
            val messageId = future.get()
            consoleLogWithTag("Message published successfully to Pub/Sub topic. MessageId: $messageId", mode)
        } catch (e: Exception) {
            val errorMessage = "Failed to publish message to Pub/Sub topic: ${e.message}"
            consoleLogWithTag(errorMessage, mode)
            // Every failure, including those from building the message and from future.get, is
            // rethrown as a ContractException with a tagged message, which execute turns into
            // a failed result.
            throw ContractException(errorMessage.withTag(mode))
        }
    }

    private fun getPublisher(topic: String): Publisher {
        // getOrPut under the lock ensures that concurrent first publishes to the same topic share
        // a single Publisher.
        return synchronized(publishers) {
            publishers.getOrPut(topic) {
                createPublisher(topic)
            }
        }
    }

    /**
     * Only builds the Publisher; the topic is not created here and must already exist on the
     * target.
     */
    private fun createPublisher(topic: String): Publisher {
        val topicName = TopicName.of(projectId, topic)
        val publisherBuilder = Publisher.newBuilder(topicName)

        if (emulatorEndpoint != null) {
            val channel = emulatorChannel(emulatorEndpoint)
            val channelProvider = FixedTransportChannelProvider.create(GrpcTransportChannel.create(channel))
            val credentialsProvider = NoCredentialsProvider.create()
            publisherBuilder.setChannelProvider(channelProvider).setCredentialsProvider(credentialsProvider)
        } else {
            publisherBuilder.setCredentialsProvider(PubSubAdmin.getDefaultCredentialsProvider())
        }

        return publisherBuilder.build()
    }
}
