/*
 * Publishes messages to an AWS EventBridge event bus, one PutEvents entry per call, and reports
 * each outcome as an AsyncResult. Construction builds a single client from the region in the admin
 * properties, an optional endpoint override and a credentials provider built from the client
 * settings, and it lowers AWS SDK logging when not verbose. execute resolves the message,
 * then sendPutEvents maps headers and payload onto the entry and turns any rejection into a
 * ContractException, which execute records as a failed result. Subscribing always throws, and
 * stop does nothing.
 */
package io.ralraro.async.core.admin

import io.ralraro.async.core.ExecutionMode
import io.ralraro.async.core.config.AsyncExternalConfig
import io.ralraro.async.core.constants.AsyncProtocol
import io.ralraro.async.core.debugLogWithTag
import io.ralraro.async.core.admin2.EventBridgeAdmin
import io.ralraro.async.core.consoleLogWithTag
import io.ralraro.async.core.exchange.AsyncResult
import io.ralraro.async.core.exchange.MessageResult
import io.ralraro.async.core.exchange2.Operation
import io.ralraro.async.core.exchange2.OperationExchange
import io.ralraro.async.core.message.MessageValue
import io.ralraro.async.core.report.TimeoutConfig
import io.ralraro.async.core.serverconfig.AsyncClientServerConfig
import io.ralraro.async.core.withTag
import io.ralraro.core.Resolver
import io.ralraro.core.Result
import io.ralraro.core.pattern.ContractException
import kotlin.text.Charsets
import org.joda.time.Instant
import software.amazon.awssdk.regions.Region
import software.amazon.awssdk.services.eventbridge.EventBridgeClient
import software.amazon.awssdk.services.eventbridge.model.PutEventsRequest
import software.amazon.awssdk.services.eventbridge.model.PutEventsRequestEntry
import java.net.URI
import java.util.logging.Level
import java.util.logging.Logger

/**
 * EventBridge Producer (Publisher)
 *
 * Note: EventBridge only supports PUBLISHING events (push-based model).
 * Subscription is not supported as EventBridge doesn't provide polling capabilities.
 * Use EventBridge rules to route events to SQS, Lambda, or other targets for consumption.
 */
class EventBridgePublisher(
    endpoint: String,
    private val mode: ExecutionMode,
    private val resolver: Resolver,
    private val verbose: Boolean = true,
    private val settings: TimeoutConfig,
    override val externalConfig: AsyncExternalConfig,
    private val serverConfig: AsyncClientServerConfig,
    override val protocol: AsyncProtocol = AsyncProtocol.EVENTBRIDGE_PROTOCOL
) : AdminClient {

    /**
     * Built once in init, reused by every sendPutEvents call and closed by stop.
     */
    private val client: EventBridgeClient

    private fun logEventBus(busName: String) {
        consoleLogWithTag("Using EventBridge event bus: $busName", mode)
    }

    init {
        // Configure AWS SDK logging to suppress verbose debug logs unless in verbose mode
        if (!verbose) {
            configureAwsLogging()
        }

        // A missing region or a non-String value both fall back to us-east-1.
        val regionName = serverConfig.adminProps["region"] as? String ?: "us-east-1"
        val region = Region.of(regionName)

        val builder = EventBridgeClient.builder()
            .region(region)

        // A blank endpoint keeps the SDK's regional endpoint; a string that URI.create rejects is
        // only logged, so construction still succeeds with the default endpoint.
        if (endpoint.isNotBlank()) {
            try {
                builder.endpointOverride(URI.create(endpoint))
            } catch (e: Exception) {
                consoleLogWithTag(
                    "Invalid EventBridge endpoint URI: $endpoint. Using default endpoint.", mode
                )
            }
        }

        // Create credentials provider
        builder.credentialsProvider(EventBridgeAdmin.createCredentialsProvider(clientSettings))

        // clientSettings has a getter that returns serverConfig and no backing field, so reading it in
        // init above is not affected by declaration order.
        client = builder.build()
        debugLogWithTag("EventBridge Client initialized with endpoint: $endpoint", mode)
    }

    override val adminSettings = settings
    override val clientSettings: AsyncClientServerConfig
        get() = serverConfig

    override fun execute(
        operation: Operation,
        exchange: OperationExchange,
        message: MessageValue?
    ): AsyncResult {
        // Elapsed time in both results is measured in milliseconds from here, so it covers message
        // resolution, logging and the network call.
        val startTime = Instant.now()

        // Resolve the dynamic message
        val resolved = message ?: operation.resolve(resolver)

        if (verbose) {
            consoleLogWithTag(
                "Publishing an event to EventBridge event bus '${operation.channelName}':\n${resolved.toPrettyString()}",
                mode
            )
        }

        return try {
            val eventBusName = operation.channelName
            logEventBus(eventBusName)
            // The operation's channel name is used directly as the event bus name.
            sendPutEvents(eventBusName, resolved)

            AsyncResult(
                MessageResult.create(
                    resolved,
                    Result.Success(),
                    AsyncProtocol.EVENTBRIDGE_PROTOCOL,
                    operation.messagePattern
                ),
                null,
                exchange,
                Instant.now().millis - startTime.millis
            )
        } catch (e: Exception) {
            // Any exception from sendPutEvents becomes a Failure result instead of propagating;
            // unlike the success path, no message pattern is passed here.
            AsyncResult(
                MessageResult.create(
                    resolved,
                    Result.Failure(e.message ?: "Some error occurred while publishing the event"),
                    AsyncProtocol.EVENTBRIDGE_PROTOCOL
                ),
                null,
                exchange,
                Instant.now().millis - startTime.millis
            )
        }
    }

    override fun startListening(
        host: String,
        executionMode: ExecutionMode,
        topic: String,
        onMessage: (MessageValue) -> Unit
    ): Thread {
        // Always throws, so callers must route EventBridge channels to publishing only.
        throw UnsupportedOperationException(
            "Subscription is not supported for EventBridge in Ralraro Async. " +
                    "EventBridge is a push-based event bus service and does not support polling/subscribing like Kafka or SQS. " +
                    "EventBridge can only be used for publishing events. " +
                    "If you need to consume events, consider configuring EventBridge rules to route events to SQS queues, " +
                    "Lambda functions, or other targets in your AWS infrastructure."
        )
    }

    override fun stop() {
        // There is no listener to stop; the client built in init is closed.
        client.close()
    }

    private fun sendPutEvents(
        eventBusName: String,
        message: MessageValue
    ) {
        try {
            val eventDetail = message.payloadAsBytes().toString(Charsets.UTF_8)

            // Header keys are compared ignoring case and the first match in the headers' iteration
            // order wins; with no such header the source is "ralraro.async".
            val source = message.headers.entries.firstOrNull { it.key.equals("source", true) }?.value?.toString() ?: "ralraro.async"
            // Any casing of "detailType" or "detail-type" is accepted, defaulting to
            // "RalraroAsyncEvent".
            val detailType = message.headers.entries.firstOrNull { it.key.equals("detailType", true) || it.key.equals("detail-type", true) }?.value?.toString() ?: "RalraroAsyncEvent"
            // Resources are taken only when the header value is a List; null elements are dropped
            // and any other value type yields no resources.
            val resources = (message.headers.entries.firstOrNull { it.key.equals("resources", true) }?.value as? List<*>)?.mapNotNull { it?.toString() } ?: emptyList()

            consoleLogWithTag(
                "EventBridge event - Source: '$source', DetailType: '$detailType', EventBusName: '$eventBusName'",
                mode
            )
            if (verbose) {
                debugLogWithTag("EventBridge event Detail payload: $eventDetail", mode)
            }

            val entryBuilder = PutEventsRequestEntry.builder()
                .eventBusName(eventBusName)
                .source(source)
                .detailType(detailType)
                .detail(eventDetail)

            // The resources field is set only when at least one resource remains.
            if (resources.isNotEmpty()) {
                entryBuilder.resources(resources)
            }

            val entry = entryBuilder.build()

            val request = PutEventsRequest.builder()
                .entries(entry)
                .build()

            val response = client.putEvents(request)

            // Check if the event was successfully added
            if (response.failedEntryCount() > 0) {
                // The request holds exactly one entry, so when the failed count is above zero the
                // first response entry is the rejected one.
                val failedEntry = response.entries().firstOrNull()
                val errorMessage = failedEntry?.errorMessage() ?: "Unknown error"
                throw ContractException("Failed to publish event: $errorMessage")
            }

            // Only reached when no entry failed, so the first entry carries the event id.
            val eventId = response.entries().firstOrNull()?.eventId()
            consoleLogWithTag("Event published successfully to EventBridge. EventId: $eventId", mode)

        } catch (e: Exception) {
            val errorMsg = "Failed to publish event to EventBridge event bus: ${e.message}"
            consoleLogWithTag(errorMsg, mode)
            throw ContractException(errorMsg.withTag(mode))
        }
    }

    /**
     * Configure AWS SDK logging to suppress verbose debug logs.
     */
    private fun configureAwsLogging() {
        // SLF4J Simple Logger configuration
        System.setProperty("org.slf4j.simpleLogger.log.software.amazon.awssdk", "ERROR")
        // These system properties are process-wide, so they also affect other AWS SDK clients in
        // the same JVM.
        System.setProperty("org.slf4j.simpleLogger.log.software.amazon.awssdk.request", "ERROR")
        System.setProperty("org.slf4j.simpleLogger.log.software.amazon.awssdk.services.eventbridge", "ERROR")

        // AWS CRT configuration
        System.setProperty("aws.crt.debugnative", "false")

        // Configure Java logging to reduce AWS SDK verbosity
        try {
            val awsLogger = Logger.getLogger("software.amazon.awssdk")
            // Java logging level for the whole software.amazon.awssdk logger hierarchy; failures
            // are ignored so construction never fails over logging setup.
            awsLogger.level = Level.SEVERE
        } catch (e: Exception) {
            // Logger configuration is best-effort
        }
    }
}
