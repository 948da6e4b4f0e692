/*
 * Sends messages to Amazon SQS queues and polls them for incoming messages, through one SqsClient
 * built in the constructor. The client's region comes from the admin properties, and an endpoint
 * override is applied when one is given. send resolves the queue URL, publishes the message with
 * its headers as string attributes, and turns the outcome or any failure into a timed AsyncResult.
 * startListening starts a thread that long-polls the queue, turns each message into a MessageValue
 * for the callback, and deletes it unless auto-delete is off; stop interrupts and joins every such
 * thread. Sending and the subscriber threads share the client and one cache of queue URLs.
 */
package io.ralraro.async.core.admin

import io.ralraro.async.core.ExecutionMode
import io.ralraro.async.core.internal.admin.factory.SqsClientFactory
import io.ralraro.async.core.config.AsyncExternalConfig
import io.ralraro.async.core.consoleLogWithTag
import io.ralraro.async.core.constants.AsyncProtocol
import io.ralraro.async.core.constants.newLine
import io.ralraro.async.core.debugLogWithTag
import io.ralraro.async.core.withTag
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
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.joda.time.Instant
import software.amazon.awssdk.regions.Region
import software.amazon.awssdk.services.sqs.SqsClient
import software.amazon.awssdk.services.sqs.model.ChangeMessageVisibilityRequest
import software.amazon.awssdk.services.sqs.model.DeleteMessageRequest
import software.amazon.awssdk.services.sqs.model.GetQueueUrlRequest
import software.amazon.awssdk.services.sqs.model.Message
import software.amazon.awssdk.services.sqs.model.MessageAttributeValue
import software.amazon.awssdk.services.sqs.model.QueueDoesNotExistException
import software.amazon.awssdk.services.sqs.model.ReceiveMessageRequest
import software.amazon.awssdk.services.sqs.model.SendMessageRequest

class SqsAsyncProtocol(
    endpoint: String,
    private val executionMode: ExecutionMode,
    private val resolver: Resolver,
    private val verbose: Boolean = true,
    private val settings: TimeoutConfig,
    override val externalConfig: AsyncExternalConfig,
    private val serverConfig: AsyncClientServerConfig,
    override val protocol: AsyncProtocol = AsyncProtocol.SQS_PROTOCOL
) : AdminClient {

    /**
     * Built once in init and used by every send, receive, delete and URL lookup.
     */
    private val sqsClient: SqsClient
    /**
     * Maps queue name to queue URL; getOrPut stores an entry only when the lookup returns, so a
     * failed lookup is retried on the next call.
     */
    private val queueUrls = java.util.concurrent.ConcurrentHashMap<String, String>()
    /**
     * Holds every thread started by startListening until stop; each access is inside
     * synchronized(subscriberThreads).
     */
    private val subscriberThreads = mutableListOf<Thread>()
    override val adminSettings: TimeoutConfig
        get() = this.settings

    override val clientSettings: AsyncClientServerConfig
        get() = this.serverConfig

    private fun logServerUsage(host: String) {
        consoleLogWithTag("Using SQS server: $host", executionMode)
    }

    /**
     * Quiets SDK logging before the client is built, so the logging settings are in place when the
     * client starts.
     */
    init {
        if (!verbose) {
            configureLogging()
        }

        val clientBuilder = SqsClient.builder()

        // A missing or non-String "region" entry falls back to "us-east-1".
        val region = clientSettings.adminProps["region"] as? String ?: "us-east-1"
        clientBuilder.region(Region.of(region))

        // A blank endpoint keeps the SDK's default endpoint for the region; an endpoint that
        // URI.create rejects is logged and also leaves the default in place.
        if (endpoint.isNotBlank()) {
            try {
                clientBuilder.endpointOverride(java.net.URI.create(endpoint))
            } catch (e: Exception) {
                consoleLogWithTag("Invalid endpoint URI: $endpoint. Using default endpoint.", executionMode)
            }
        }
        clientBuilder.credentialsProvider(SqsClientFactory.createCredentialsProvider(clientSettings))

        sqsClient = clientBuilder.build()
        debugLogWithTag("SQS Client initialized with endpoint: $endpoint", executionMode)
    }

    /**
     * Measures response time in milliseconds from startTime on both the success and the failure
     * path, so a failed send still reports how long it took.
     */
    override fun execute(
        operation: Operation,
        exchange: OperationExchange,
        message: MessageValue?
    ): AsyncResult {
        val startTime = Instant.now()
        // An explicit message wins; otherwise a message is generated from the operation's pattern
        // using the resolver.
        val resolvedMessage =
            message
                ?: operation.resolve(resolver)

        if (verbose) {
            consoleLogWithTag(
                "Sending a message to queue '${operation.channelName}':\n${resolvedMessage.toPrettyString()}",
                executionMode,
            )
        }

        // Any exception from URL lookup or publishing becomes a Failure result instead of
        // propagating, so callers always get an AsyncResult.
        return try {
            val queueUrl = resolveQueueUrl(operation.channelName)
            logServerUsage(queueUrl)

            publishMessage(queueUrl, resolvedMessage)

            AsyncResult(
                actualMessageResult =
                    MessageResult.create(
                        message = resolvedMessage,
                        result = Result.Success(),
                        protocol = AsyncProtocol.SQS_PROTOCOL,
                        pattern = operation.messagePattern,
                    ),
                operationExchange = exchange,
                duration = Instant.now().millis - startTime.millis,
            )
        } catch (e: Exception) {
            val errorMessage = e.message ?: "Some error occurred while sending the message"

            // The failure result is built without the message pattern, unlike the success result.
            AsyncResult(
                actualMessageResult =
                    MessageResult.create(
                        message = resolvedMessage,
                        result = Result.Failure(errorMessage),
                        protocol = AsyncProtocol.SQS_PROTOCOL,
                    ),
                operationExchange = exchange,
                duration = Instant.now().millis - startTime.millis,
            )
        }
    }

    /**
     * Throws ContractException on any failure, which send catches and reports as a Failure
     * carrying this method's message.
     */
    private fun publishMessage(
        queueUrl: String,
        message: MessageValue
    ) {
        try {
            // Kotlin's String(ByteArray) decodes the payload bytes as UTF-8.
            val messageBody = String(message.payloadAsBytes())

            val requestBuilder =
                SendMessageRequest
                    .builder()
                    .queueUrl(queueUrl)
                    .messageBody(messageBody)

            if (message.headers.isNotEmpty()) {
                val attributes = mutableMapOf<String, MessageAttributeValue>()

                // Every header is sent as a String-typed attribute built from value.toString(), so
                // non-string header values reach the queue in text form.
                message.headers.forEach { (key, value) ->
                    attributes[key] =
                        MessageAttributeValue
                            .builder()
                            .dataType("String")
                            .stringValue(value.toString())
                            .build()
                }

                requestBuilder.messageAttributes(attributes)
            }

            // FIFO queues need a message group id and may take a deduplication id
            if (queueUrl.contains(".fifo")) {
                // Without a messageGroupId header, all messages share "default-group" and SQS
                // orders them as one group.
                val groupId = message.headers["messageGroupId"]?.toString() ?: "default-group"
                requestBuilder.messageGroupId(groupId)

                // The deduplication id is set only when the header is present; otherwise the FIFO
                // queue must be set up for content-based deduplication for SQS to accept the send.
                val deduplicationId = message.headers["messageDeduplicationId"]?.toString()
                if (deduplicationId != null) {
                    requestBuilder.messageDeduplicationId(deduplicationId)
                }
            }

            val response = sqsClient.sendMessage(requestBuilder.build())
            consoleLogWithTag("Message published successfully to queue. MessageId: ${response.messageId()}", executionMode)
        } catch (e: Exception) {
            val message = "Failed to send message to SQS queue: ${e.message}"
            consoleLogWithTag(message, executionMode)
            throw ContractException(withTag(message, executionMode))
        }
    }

    /**
     * Blocks the caller for up to 10 seconds until pollMessages has resolved the queue URL and
     * read its settings. If setup throws, the latch is never counted down, so the caller waits the
     * full 10 seconds and still gets the already-finished thread. The return value of await is
     * ignored.
     */
    override fun startListening(
        host: String,
        mode: ExecutionMode,
        queue: String,
        onMessage: (MessageValue) -> Unit
    ): Thread {
        consoleLogWithTag("Subscribing to the queue: '$queue'...", mode)
        val latch = CountDownLatch(1)

        val thread = Subscriber { runSubscriber(this, queue, onMessage, latch, mode) }
        thread.start()
        latch.await(10, TimeUnit.SECONDS)
        synchronized(subscriberThreads) {
            subscriberThreads.add(thread)
        }

        return thread
    }

    private fun pollMessages(
        queueName: String,
        onMessage: (MessageValue) -> Unit,
        latch: CountDownLatch
    ) {
        // A missing queue throws ContractException here, before the latch is released.
        val queueUrl = resolveQueueUrl(queueName)
        logServerUsage(queueUrl)

        val props = clientSettings.clientProps.properties
        // The value is clamped to the 0–20 second range SQS allows: "30" becomes 20, "-5" becomes
        // 0. A non-numeric value throws NumberFormatException and ends the subscriber.
        val waitTimeSeconds = (props["wait.time.seconds"] as? String ?: "20").toInt().coerceIn(0, 20)
        // Clamped to 1–10: "0" becomes 1 and "50" becomes 10.
        val maxMessages = (props["max.messages"] as? String ?: "10").toInt().coerceIn(1, 10)
        // Only "true", ignoring case, enables deletion; any other text such as "yes" disables it.
        val autoDelete = (props["auto.delete"] as? String ?: "true").toBoolean()

        // Released only after every setting has parsed, so a returning startListening means the
        // queue URL is known.
        latch.countDown()
        consoleLogWithTag("Subscriber started listening to '$queueName'", executionMode)

        // Runs until the thread is interrupted, normally by stop.
        val subscriber = Thread.currentThread() as Subscriber
        while (!subscriber.stopRequested) {
            try {
                val messages = receiveMessages(queueUrl, maxMessages, waitTimeSeconds)
                // Messages taken by a poll that outlived the stop go back to the queue at once, for
                // the next subscriber, instead of staying hidden for the visibility timeout.
                if (subscriber.stopRequested) {
                    messages.forEach { releaseMessage(queueUrl, it.receiptHandle()) }
                    break
                }

                for (message in messages) {
                    // A failure in one message is logged and the loop moves on to the next
                    // message; that message is not deleted.
                    try {
                        val receivedAt = System.currentTimeMillis()

                        val headers = mutableMapOf<String, String>()
                        // An attribute whose stringValue is null makes the !! throw, so the
                        // message is logged and skipped rather than delivered.
                        message.messageAttributes().forEach { (key, attribute) ->
                            headers[key] = attribute.stringValue()!!
                        }
                        val messageValue =
                            MessageValue.create(
                                queueName,
                                headers,
                                BinaryValue(message.body().toByteArray()),
                            )
                        onMessage(messageValue)
                        // Deletion follows a successful callback, so a message whose callback
                        // throws stays on the queue and SQS delivers it again once its visibility
                        // timeout expires.
                        if (autoDelete) {
                            deleteMessage(queueUrl, message.receiptHandle())
                        }
                    } catch (e: Exception) {
                        consoleLogWithTag("Error processing message: ${e.message}", executionMode)
                    }
                }

                // receiveMessages also returns an empty list on errors, so this 100 ms pause keeps
                // a failing endpoint from being polled in a tight loop.
                if (messages.isEmpty()) {
                    Thread.sleep(100)
                }
            } catch (e: InterruptedException) {
                Thread.currentThread().interrupt()
                break
            } catch (e: Exception) {
                if (!Thread.currentThread().isInterrupted) {
                    debugLogWithTag("Error in subscription loop: ${e.message}", executionMode)
                    Thread.sleep(1000)
                }
            }
        }
        consoleLogWithTag("Stopped listening to queue: $queueName", executionMode)
    }

    /**
     * Interrupts every thread before joining any, so all threads begin shutting down together.
     * Each join waits at most one second, and the list is cleared even if a thread is still alive.
     */
    override fun stop() {
        synchronized(subscriberThreads) {
            subscriberThreads.forEach { it.interrupt() }
            subscriberThreads.forEach { it.join(1000) }
            subscriberThreads.clear()
        }
    }

    /**
     * Requests all message attributes so they can become headers. Any exception is logged at debug
     * level and yields an empty list, so the polling loop keeps going.
     */
    private fun receiveMessages(
        queueUrl: String,
        maxMessages: Int,
        waitTimeSeconds: Int
    ): List<Message> {
        return try {
            val response =
                sqsClient.receiveMessage(
                    ReceiveMessageRequest
                        .builder()
                        .queueUrl(queueUrl)
                        .maxNumberOfMessages(maxMessages)
                        .waitTimeSeconds(waitTimeSeconds)
                        .messageAttributeNames("All")
                        .build(),
                )
            response.messages()!!
        } catch (e: Exception) {
            debugLogWithTag("Failed to receive messages: ${e.message}", executionMode)
            emptyList()
        }
    }

    /**
     * A failed delete is only logged, so the message can be delivered again later.
     */
    private fun deleteMessage(
        queueUrl: String,
        receiptHandle: String
    ) {
        try {
            sqsClient.deleteMessage(
                DeleteMessageRequest
                    .builder()
                    .queueUrl(queueUrl)
                    .receiptHandle(receiptHandle)
                    .build(),
            )
        } catch (e: Exception) {
            debugLogWithTag("Failed to delete message: ${e.message}", executionMode)
        }
    }

    private fun releaseMessage(
        queueUrl: String,
        receiptHandle: String
    ) {
        try {
            sqsClient.changeMessageVisibility(
                ChangeMessageVisibilityRequest.builder().queueUrl(queueUrl).receiptHandle(receiptHandle).visibilityTimeout(0).build(),
            )
        } catch (e: Exception) {
            debugLogWithTag("Failed to release message: ${e.message}", executionMode)
        }
    }

    /**
     * An interrupt only asks the polling loop to stop after the SQS call in progress: the SDK
     * aborts an interrupted call and drops the messages it has already taken off the queue.
     */
    private class Subscriber(body: () -> Unit) : Thread(body) {
        @Volatile var stopRequested = false

        override fun interrupt() {
            stopRequested = true
        }
    }

    /**
     * The first call for a name queries SQS; later calls return the cached URL. A missing queue
     * and any other lookup error each become ContractException, and neither is cached.
     */
    private fun resolveQueueUrl(queueName: String): String {
        return queueUrls.getOrPut(queueName) {
            val queueUrl =
                try {
                    val response =
                        sqsClient.getQueueUrl(
                            GetQueueUrlRequest
                                .builder()
                                .queueName(queueName)
                                .build(),
                        )
                    response.queueUrl()
                } catch (_: QueueDoesNotExistException) {
                    throw ContractException(
                        "Queue '$queueName' does not exist. Please create it first.",
                    )
                } catch (e: Exception) {
                    throw ContractException(
                        "Failed to get queue URL for '$queueName': ${e.message}",
                    )
                }
            queueUrl!!
        }
    }

    /**
     * Sets the SLF4J simple-logger levels for the SDK packages to ERROR and the java.util.logging
     * level to SEVERE; a failure to set the logger level is ignored.
     */
    private fun configureLogging() {
        System.setProperty("org.slf4j.simpleLogger.log.software.amazon.awssdk", "ERROR")
        System.setProperty("org.slf4j.simpleLogger.log.software.amazon.awssdk.request", "ERROR")
        System.setProperty("org.slf4j.simpleLogger.log.software.amazon.awssdk.services.sqs", "ERROR")
        System.setProperty("aws.crt.debugnative", "false")

        try {
            val logger = java.util.logging.Logger.getLogger("software.amazon.awssdk")
            logger.level = java.util.logging.Level.SEVERE
        } catch (_: Exception) {
        }
    }

    companion object {
        /**
         * Thread entry point. Interruption, whether thrown directly or as the cause of another
         * Throwable, is logged at debug level as a normal shutdown. Any other Throwable is logged
         * to the console and rethrown, which ends the thread.
         */
        private fun runSubscriber(
            protocol: SqsAsyncProtocol,
            queue: String,
            onMessage: (MessageValue) -> Unit,
            latch: CountDownLatch,
            mode: ExecutionMode
        ) {
            try {
                protocol.pollMessages(queue, onMessage, latch)
            } catch (e: InterruptedException) {
                debugLogWithTag("The subscriber thread is interrupted. Shutting down the subscriber..", mode)
            } catch (t: Throwable) {
                if (t.cause is InterruptedException) {
                    debugLogWithTag(
                        "The subscriber thread is interrupted. Shutting down the subscriber. Reason/s: ${t.message}",
                        mode,
                    )
                } else {
                    consoleLogWithTag("Failed to subscribe to the queue '$queue':$newLine${t.message}", mode)
                    consoleLogWithTag("Ensure that SQS is accessible at the specified endpoint.", mode)
                    throw t
                }
            }
        }
    }
}
