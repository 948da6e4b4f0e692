/*
 * Publishes contract messages to Amazon SNS topics through the AWS SDK as an AdminClient that can
 * send but never receive. The constructor builds one SnsClient from the admin region setting, an
 * optional endpoint override and credentials from AwsCredentialsFactory. execute takes or
 * resolves a message, finds the topic ARN by channel name, publishes it with headers as string
 * attributes, and wraps success or failure plus elapsed time in an AsyncResult. ARNs that are
 * found are kept per instance, so later sends to the same channel skip the lookup.
 */
package io.ralraro.async.core.admin

import io.ralraro.async.core.ExecutionMode
import io.ralraro.async.core.consoleLogWithTag
import io.ralraro.async.core.debugLogWithTag
import io.ralraro.async.core.withTag
import io.ralraro.async.core.engine.admin.aws.AwsCredentialsFactory
import io.ralraro.async.core.config.AsyncExternalConfig
import io.ralraro.async.core.constants.AsyncProtocol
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
import org.joda.time.Instant
import software.amazon.awssdk.regions.Region
import software.amazon.awssdk.services.sns.SnsClient
import software.amazon.awssdk.services.sns.model.MessageAttributeValue
import software.amazon.awssdk.services.sns.model.NotFoundException
import software.amazon.awssdk.services.sns.model.PublishRequest
import java.net.URI
import java.util.logging.Level
import java.util.logging.Logger

class SnsMessageBroker(
    endpoint: String,
    private val executionMode: ExecutionMode,
    private val resolver: Resolver,
    private val verbose: Boolean = true,
    override val adminSettings: TimeoutConfig,
    override val externalConfig: AsyncExternalConfig,
    private val serverConfig: AsyncClientServerConfig,
    override val protocol: AsyncProtocol = AsyncProtocol.SNS_PROTOCOL,
) : AdminClient {
    /**
     * Maps channel name to full topic ARN. Entries are added only after a successful lookup in
     * resolveTopicArn and are never removed.
     */
    private val topicArnCache = mutableMapOf<String, String>()

    override val clientSettings: AsyncClientServerConfig
        get() = serverConfig

    private val snsClient: SnsClient

    init {
        // SDK logging is quieted only when verbose is false, and this happens before the client is
        // built.
        if (!verbose) {
            configureSdkLogging()
        }

        // Falls back to us-east-1 when the region key is missing or holds a non-String value, such
        // as a number.
        val region = clientSettings.adminProps["region"] as? String ?: "us-east-1"

        val builder =
            SnsClient.builder()
                .region(Region.of(region))

        // A blank endpoint keeps the SDK default. A malformed one makes URI.create throw, which is
        // only logged, so the client still builds against the default endpoint.
        if (endpoint.isNotBlank()) {
            try {
                builder.endpointOverride(URI.create(endpoint))
            } catch (ex: Exception) {
                consoleLogWithTag("Invalid SNS endpoint URI: $endpoint. Using default endpoint.", executionMode)
            }
        }
        builder.credentialsProvider(AwsCredentialsFactory.credentialsFor(clientSettings))

        snsClient = builder.build()

        debugLogWithTag("SNS Client initialized with endpoint: $endpoint", executionMode)
    }

    private fun logUsingTopic(topicArn: String) {
        consoleLogWithTag("Using SNS topic: $topicArn", executionMode)
    }

    override fun execute(
        operation: Operation,
        exchange: OperationExchange,
        message: MessageValue?,
    ): AsyncResult {
        val startTime: Instant = Instant.now()
        // A supplied message is used as is; otherwise one is produced by resolving the operation.
        // This runs outside the try below, so an exception here propagates to the caller.
        val messageToBeSent =
            message ?: operation.resolve(resolver)

        if (verbose) {
            consoleLogWithTag("Publishing a message to SNS topic '${operation.channelName}':\n${messageToBeSent.toPrettyString()}", executionMode)
        }

        // Errors from the ARN lookup or the publish become a failed result instead of propagating.
        // In both branches the elapsed time covers the lookup and the publish.
        return try {
            val topicArn = resolveTopicArn(operation.channelName)
            logUsingTopic(topicArn)

            sendToTopic(topicArn, messageToBeSent)

            AsyncResult(
                actualMessageResult =
                    MessageResult.create(
                        message = messageToBeSent,
                        result = Result.Success(),
                        protocol = AsyncProtocol.SNS_PROTOCOL,
                        pattern = operation.messagePattern,
                    ),
                operationExchange = exchange,
                duration = Instant.now().millis - startTime.millis,
            )
        } catch (originalException: Exception) {
            // Unlike the success branch, the failure result carries no messagePattern.
            val failureMessage =
                originalException.message
                    ?: "Some error occurred while publishing the message"

            AsyncResult(
                actualMessageResult =
                    MessageResult.create(
                        message = messageToBeSent,
                        result = Result.Failure(failureMessage),
                        protocol = AsyncProtocol.SNS_PROTOCOL,
                    ),
                operationExchange = exchange,
                duration = Instant.now().millis - startTime.millis,
            )
        }
    }

    override fun startListening(
        host: String,
        mode: ExecutionMode,
        topic: String,
        handler: (MessageValue) -> Unit,
    ): Thread {
        // Always throws, so this broker can only be used for publishing.
        throw UnsupportedOperationException(
            "Subscription is not supported for SNS in Ralraro Async. " +
                "SNS is a push-based notification service and does not support polling/subscribing like Kafka or SQS. " +
                "SNS can only be used for publishing messages. " +
                "If you need to consume messages, consider using SQS with an SNS-to-SQS subscription in your AWS infrastructure.",
        )
    }

    /**
     * Has no effect; the client and the ARN cache are left as they are.
     */
    override fun stop() {
    }

    private fun sendToTopic(
        topicArn: String,
        message: MessageValue,
    ) {
        try {
            // The payload bytes are decoded as UTF-8 because the SNS message body is a string.
            val messageBody =
                String(message.payloadAsBytes(), Charsets.UTF_8)

            val request =
                PublishRequest.builder()
                    .topicArn(topicArn)
                    .message(messageBody)

            // Every header becomes a String-typed attribute via toString, so a numeric header 5 is
            // sent as "5". With no headers, no attributes are set.
            if (message.headers.isNotEmpty()) {
                val messageAttributes =
                    message.headers.mapValues { (_, value) ->
                        MessageAttributeValue.builder()
                            .dataType("String")
                            .stringValue(value.toString())
                            .build()
                    }
                request.messageAttributes(messageAttributes)
            }

            // FIFO topics require a message group id; deduplication id is optional
            if (topicArn.contains(".fifo")) {
                // Without a messageGroupId header, every message falls into the single group
                // "default-group". The header is also sent as an ordinary attribute by the block
                // above.
                val messageGroupId =
                    message.headers["messageGroupId"]?.toString() ?: "default-group"
                request.messageGroupId(messageGroupId)

                message.headers["messageDeduplicationId"]?.toString()?.let { dedupId ->
                    request.messageDeduplicationId(dedupId)
                }
            }

            val response = snsClient.publish(request.build())
            consoleLogWithTag("Message published successfully to SNS topic. MessageId: ${response.messageId()}", executionMode)
        } catch (e: Exception) {
            val errorMessage = "Failed to publish message to SNS topic: ${e.message}"
            consoleLogWithTag(errorMessage, executionMode)
            // execute catches this exception and uses its message as the failure text.
            throw ContractException(withTag(errorMessage, executionMode))
        }
    }

    private fun resolveTopicArn(topicName: String): String {
        return topicArnCache[topicName] ?: run {
            try {
                // Matches on the ARN suffix ":name", so "orders" matches
                // arn:aws:sns:us-east-1:123:orders but not arn:aws:sns:us-east-1:123:my-orders.
                // The first match in list order wins.
                val topics = snsClient.listTopics().topics()
                val topic = topics.find { it.topicArn().endsWith(":$topicName") }
                val topicArn = topic?.topicArn() ?:
                    throw ContractException("Topic '$topicName' does not exist. Please create it first.")
                topicArnCache[topicName] = topicArn
                topicArn
            } catch (notFoundException: NotFoundException) {
                // The "does not exist" exception thrown inside the try is itself caught by the
                // generic catch below. That catch rewraps it as "Failed to get topic ARN for
                // 'name': Topic 'name' does not exist...".
                throw ContractException("Topic '$topicName' does not exist. Please create it first.")
            } catch (e: Exception) {
                throw ContractException("Failed to get topic ARN for '$topicName': ${e.message}")
            }
        }
    }

    // Silences AWS SDK logging when not running verbosely
    private fun configureSdkLogging() {
        // These keys use the slf4j simple logger's per-logger level format, so they take effect
        // only with that binding; java.util.logging is lowered separately below.
        System.setProperty("org.slf4j.simpleLogger.log.software.amazon.awssdk", "ERROR")
        System.setProperty("org.slf4j.simpleLogger.log.software.amazon.awssdk.request", "ERROR")
        System.setProperty("org.slf4j.simpleLogger.log.software.amazon.awssdk.services.sns", "ERROR")
        System.setProperty("aws.crt.debugnative", "false")
        // Any failure while adjusting the java.util.logging level is ignored, so quieting the logs
        // can never stop construction.
        try {
            val awsSdkLogger = Logger.getLogger("software.amazon.awssdk")
            awsSdkLogger.level = Level.SEVERE
        } catch (_: Exception) {}
    }
}
