/*
 * Runs a mock for AsyncAPI contracts that checks incoming messages and can answer them. On start
 * it asks each broker named by the contracts to create their topics, subscribes to request topics
 * and listens on reply topics. Each request message is matched against the contract's operation
 * exchanges. A message with no match is logged, dumped to disk and recorded as invalid; a matched
 * one is dumped, recorded as valid and, when its operation defines a reply, answered by publishing
 * a resolved reply. Listener callbacks fill the shared message lists and tracked records under
 * synchronized blocks, and verification and the CTRF, message count and usage reports later read
 * them. stop clears the running flag so the JVM shutdown hook does not run stop a second time.
 */
package io.ralraro.async.core.mock.impl

import io.ralraro.async.core.ExecutionMode
import io.ralraro.async.core.asString
import io.ralraro.async.core.consoleLogWithTag
import io.ralraro.async.core.debugLogWithTag
import io.ralraro.async.core.runtime.RunMode
import io.ralraro.async.core.engine.reporting.CtrfReportBuilder
import io.ralraro.async.core.engine.reporting.MessageCountReport
import io.ralraro.async.core.engine.reporting.usage.MockUsageReport
import io.ralraro.async.core.admin.AdminClient
import io.ralraro.async.core.admin.ServerWithFeatureMetadata
import io.ralraro.async.core.admin2.BrokerAdmin
import io.ralraro.async.core.asyncapi.model.Server
import io.ralraro.async.core.config.AsyncExternalConfig
import io.ralraro.async.core.constants.AsyncProtocol
import io.ralraro.async.core.constants.newLine
import io.ralraro.async.core.errors.MismatchErrorException
import io.ralraro.async.core.exchange.AsyncResult
import io.ralraro.async.core.exchange.MessageResult
import io.ralraro.async.core.exchange2.Operation
import io.ralraro.async.core.exchange2.OperationExchange
import io.ralraro.async.core.exchange2.OperationExchange.Companion.allChannelNames
import io.ralraro.async.core.exchange2.OperationExchange.Companion.receiveChannelNames
import io.ralraro.async.core.exchange2.OperationExchange.Companion.targetChannelNames
import io.ralraro.async.core.message.MessagePattern
import io.ralraro.async.core.message.MessageValue
import io.ralraro.async.core.mock.AsyncMock
import io.ralraro.async.core.mock.AsyncMockEvent
import io.ralraro.async.core.mock.AsyncMockListener
import io.ralraro.async.core.mock.onEach
import io.ralraro.async.core.mock.model.Expectation
import io.ralraro.async.core.mock.model.ExpectationVerificationResult
import io.ralraro.async.core.mock.server.APIServer
import io.ralraro.async.core.report.AsyncTestResultRecord
import io.ralraro.async.core.report.Defaults
import io.ralraro.async.core.report.TimeoutConfig
import io.ralraro.async.core.serverconfig.AsyncClientServerConfig
import io.ralraro.async.core.spec.AsyncFeatureMetadata
import io.ralraro.async.core.spec.AsyncSpec
import io.ralraro.core.Resolver
import io.ralraro.core.Result
import io.ralraro.core.RalraroConfig
import io.ralraro.core.pattern.ContractException
import io.ralraro.core.report.ReportGenerator
import io.ralraro.core.report.ctrfSpecConfigsFrom
import io.ralraro.core.value.StringValue
import io.ralraro.license.core.LicenseResolver
import io.ralraro.license.core.LicensedProduct
import io.ralraro.license.core.VersionInfo
import java.io.File
import java.io.FileOutputStream

/**
 * Holds all state for one mock run; messages received from several subscriber callbacks land in
 * the same lists, so every write to a list goes through a synchronized block on that list.
 */
class AsyncMockServer(
    private val contracts: List<AsyncFeatureMetadata>,
    private val executionMode: ExecutionMode,
    private val ralraroConfig: RalraroConfig,
    private val listeners: List<AsyncMockListener> = emptyList(),
    private val mockName: String,
    private val trackedMessagesDir: String = "build/reports/ralraro/async/tracked-messages"
) : AsyncMock {
    /**
     * Subscribing clients keyed by "protocol:host", so every topic and contract on the same broker
     * shares one client; the same map supplies the client used to publish replies.
     */
    private val subscribers = LinkedHashMap<String, AdminClient>()
    /**
     * Broker admin clients, also keyed by "protocol:host"; they create topics at start and supply
     * per-topic message counts at report time, and stop closes them.
     */
    private val adminClients = LinkedHashMap<String, BrokerAdmin>()
    /**
     * Expected message count per topic, appended by setExpectations; findCountMismatches checks
     * entries one at a time, while the count report keeps only the last entry per topic.
     */
    private val expectations = mutableListOf<Expectation>()
    /**
     * Filled by matched request messages and by every message seen on a reply topic (on SQS, by
     * every reply the mock sends), and grouped by topic when expectations are verified.
     */
    private val validMessages = mutableListOf<MessageValue>()
    /**
     * The reply, request and invalid lists start with one placeholder per expected topic, and
     * upsertMessage removes the placeholder when the first real message on that topic arrives.
     */
    private val replyMessages = mutableListOf<MessageValue>()
    private val requestMessages = mutableListOf<MessageValue>()
    private val invalidMessages = mutableListOf<MessageValue>()
    /**
     * One result record per handled message, read by the CTRF report.
     */
    private val trackedMessages = mutableListOf<AsyncTestResultRecord>()
    /**
     * Receives this mock; start starts it and stop stops it.
     */
    private val apiServer: APIServer = APIServer(this)
    /**
     * No-op until withShutdownHook replaces it; invoked as the last shutdown step of stop.
     */
    private var shutdownHook: () -> Unit = {}

    /**
     * Read by the JVM shutdown hook thread, so writes from stop must be visible to it.
     */
    @Volatile
    private var running = true

    /**
     * Topics are created before any subscription so listeners attach to existing topics. An
     * exception from ensureTopics aborts start, but the JVM hook is already registered by then and
     * will still run stop at exit.
     */
    override fun start() {
        registerShutdownHook()
        createTopics()

        contracts.forEach { contract ->
            subscribeContract(contract)
            trackValidMessages(contract)
        }

        apiServer.start()
        // Blocks the calling thread for a fixed 3000 ms before the started message is logged.
        Thread.sleep(3000)
        consoleLogWithTag("AsyncMock has started..", executionMode)
    }

    /**
     * Calls accumulate, so setting the same topic twice yields two separate expectations.
     */
    override fun setExpectations(expectations: List<Expectation>) {
        synchronized(this.expectations) {
            this.expectations.addAll(expectations)
        }
    }

    /**
     * Only messages in validMessages count, so invalid messages never satisfy an expectation; for
     * example, expecting 2 on "orders" after 3 valid messages there yields a failed result with
     * one mismatch line.
     */
    override fun expectationVerificationResult(): ExpectationVerificationResult {
        val actual: Map<String, List<MessageValue>> = synchronized(validMessages) { this.validMessages.groupBy { it.topic } }

        val mismatches: List<String> = findCountMismatches(actual)

        return if (mismatches.isEmpty()) {
            ExpectationVerificationResult(true)
        } else {
            ExpectationVerificationResult(false, mismatches)
        }
    }

    /**
     * running is cleared first so the JVM hook skips a second stop. Reports are written while
     * admin clients are still open, because the count report queries them. A subscriber or admin
     * client that fails to stop is logged, and the remaining ones, the API server and the hook
     * still run; verification runs afterwards.
     */
    override fun stop(dumpReportsOnShutdown: Boolean): ExpectationVerificationResult {
        running = false

        // A failed report is logged, so the subscribers and the broker below are still stopped.
        if (dumpReportsOnShutdown) runCatching { dumpReports() }.onFailure {
            consoleLogWithTag("Some error occurred while writing the reports: ${it.message}", executionMode)
        }

        runCatching {
            consoleLogWithTag("Shutting down the subscribers..", executionMode)
            this.subscribers.values.forEach { runCatching { it.stop() }.onFailure(::logStopFailure) }
            debugLogWithTag("Subscribers are shut down.")
            this.adminClients.values.forEach { runCatching { it.close() }.onFailure(::logStopFailure) }
            debugLogWithTag("Admin clients are closed.")
            this.apiServer.stop()
            debugLogWithTag("API server is shut down.")
            this.shutdownHook.invoke()
            debugLogWithTag("onShutdown is executed.")
        }.onFailure(::logStopFailure)
        debugLogWithTag("Usage report is generated.")
        val result = expectationVerificationResult()
        consoleLogWithTag("AsyncMock server is stopped.")
        return result
    }

    private fun logStopFailure(error: Throwable) {
        consoleLogWithTag("Some error occurred while stopping the mock: ${error.message}", executionMode)
    }

    /**
     * A later call replaces the earlier hook; returns this so the call can be chained.
     */
    override fun withShutdownHook(onShutdown: () -> Unit): AsyncMock {
        shutdownHook = onShutdown
        return this
    }

    /**
     * The CTRF report is written first, then the message count report, then the usage report.
     */
    override fun dumpReports() {
        writeCtrfReport()
        writeMessageCountReport()
        writeUsageReport()
    }

    /**
     * The hook thread runs stop only when stop has not already cleared running.
     */
    private fun registerShutdownHook() {
        Runtime.getRuntime().addShutdownHook(Thread {
            if (running) {
                stop()
            }
        })
    }

    /**
     * Called once for every message received on a request topic, before the message is routed.
     */
    private fun checkLicense() {
        LicenseResolver.utilize(
            LicensedProduct.KAFKA, RunMode.MOCK
        )
    }

    /**
     * Includes every topic of each contract, request and reply alike, so reply topics exist before
     * the mock publishes to them.
     */
    private fun createTopics() {
        contracts.forEach { contract ->
            val messages = contract.resolvedOperationExchanges.allChannelNames()
            groupTopicsByServer(messages, contract.spec).forEach { (server, topics) ->
                ensureTopics(server, topics)
            }
        }
    }

    /**
     * Fails fast when the broker is unreachable. Any error is logged with a hint naming the host
     * and then rethrown unchanged, which aborts start.
     */
    private fun ensureTopics(server: ServerWithFeatureMetadata, topics: Set<String>) {
        val (protocol, host, featureMetadata) = server
        try {
            val admin = adminClientFor(protocol, host, featureMetadata.spec)

            consoleLogWithTag("Checking if the $protocol server is running at $host..", executionMode)
            if (admin.isAvailable().not()) {
                throw Exception("$protocol server is not running at: $host")
            }
            consoleLogWithTag("Creating topics that do not exist on $protocol server at $host..", executionMode)
            admin.createDestinations(topics.toList())
        } catch (exception: Throwable) {
            consoleLogWithTag("Some error occurred while creating topics:${newLine}${exception.message}", executionMode)
            consoleLogWithTag("Ensure that $protocol server is running at: $host", executionMode)
            throw exception
        }
    }

    /**
     * Placeholders are seeded before subscribing, so they exist before any message can arrive.
     * Only request topics are subscribed here; reply topics are handled by trackValidMessages.
     */
    private fun subscribeContract(contract: AsyncFeatureMetadata) {
        val resolver = contract.resolver
        val specification = contract.spec

        val exchanges = contract.resolvedOperationExchanges
        val requestTopics = exchanges.receiveChannelNames()
        val replyTopics = exchanges.targetChannelNames()
        trackExpectedTopics(requestTopics, replyTopics, specification)
        val groupedByServer = groupTopicsByServer(requestTopics, specification)

        groupedByServer.forEach { (server, topics) ->
            val subscriber = subscriberFor(server.protocol, server.host, resolver, specification)
            topics.forEach { topic ->
                subscriber.startListening(server.host, executionMode, topic) { payload ->
                    // A refused licence or a failure with one message is logged, and the
                    // subscriber keeps listening for the next message.
                    try {
                        checkLicense()
                        routeMessage(payload, exchanges, resolver, specification, subscriber.protocol)
                    } catch (e: Exception) {
                        if (e is InterruptedException) throw e
                        consoleLogWithTag("The message received on '${payload.topic}' was not handled: ${e.message}", executionMode)
                    }
                }
            }
        }
    }

    /**
     * A null pattern, whether from no match or from a matching error, sends the message down the
     * invalid path. The pretty print of a valid message uses the matched pattern.
     */
    private fun routeMessage(
        message: MessageValue,
        exchanges: List<OperationExchange>,
        resolver: Resolver,
        specification: AsyncSpec,
        consumerProtocol: AsyncProtocol,
    ) {
        val matchedExchange = matchSpecification(message, exchanges, resolver)
        val matchedPattern = matchedExchange?.operation?.messagePattern

        if (matchedPattern == null) {
            recordInvalidMessage(message, message.toPrettyString(), specification, consumerProtocol)
            return
        }

        val readablePrintOfMessage = message.withPattern(matchedPattern).toPrettyString()
        recordValidMessage(
            message = message,
            matchedPattern = matchedPattern,
            readablePrintOfMessage = readablePrintOfMessage,
            exchanges = exchanges,
            resolver = resolver,
            specification = specification,
            consumerProtocol = consumerProtocol,
        )
    }

    /**
     * The record carries no coverage operation and the specification name "Unknown", with a
     * failure result. The message is upserted with a null operation, so it gets no operation
     * metadata.
     */
    private fun recordInvalidMessage(
        message: MessageValue,
        readablePrintOfMessage: String,
        specification: AsyncSpec,
        consumerProtocol: AsyncProtocol,
    ) {
        val errorMessage = "[INVALID] Received message on topic '${message.topic}' does not match the schema defined in the specification."
        consoleLogWithTag(errorMessage, executionMode)
        consoleLogWithTag("The message received on '${message.topic}' is : $readablePrintOfMessage", executionMode)
        val trackedRecord = AsyncTestResultRecord(
            operationExchange = null,
            asyncResult = AsyncResult(
                actualMessageResult = MessageResult.create(message, Result.Failure(errorMessage), consumerProtocol),
                operationExchange = null,
                duration = 0L
            ),
            duration = 0L,
            specification = Defaults.UNKNOWN,
            testType = "Mock"
        )

        synchronized(trackedMessages) {
            trackedMessages.add(trackedRecord)
        }
        dumpMessage(message, pattern = null, isValid = false)
        upsertMessage(invalidMessages, message, specification, null)
    }

    /**
     * The message joins validMessages before publishReply runs, so it counts toward expectations
     * even if building the reply later throws.
     */
    private fun recordValidMessage(
        message: MessageValue,
        matchedPattern: MessagePattern,
        readablePrintOfMessage: String,
        exchanges: List<OperationExchange>,
        resolver: Resolver,
        specification: AsyncSpec,
        consumerProtocol: AsyncProtocol,
    ) {
        consoleLogWithTag(
            "[VALID] Received message on topic '${message.topic}' is as per the schema defined in the specification",
            executionMode,
        )
        consoleLogWithTag("The message received on '${message.topic}' is : $readablePrintOfMessage", executionMode)
        dumpMessage(message, pattern = matchedPattern, isValid = true)
        synchronized(validMessages) { validMessages.add(message) }
        publishReply(message, exchanges, resolver, specification, matchedPattern, consumerProtocol)
    }

    /**
     * Request topics seed both the request list and the invalid list, so the usage report can show
     * either kind of traffic for them.
     */
    private fun trackExpectedTopics(requestTopics: Set<String>, replyTopics: Set<String>, specification: AsyncSpec) {
        addEmptyMessages(requestMessages, requestTopics, specification)
        addEmptyMessages(invalidMessages, requestTopics, specification)
        addEmptyMessages(replyMessages, replyTopics, specification)
    }

    /**
     * Messages seen on reply topics are appended to validMessages without schema matching. The
     * early return means no subscriber is created for a contract without replies. SQS queues are
     * skipped: a queue hands each message to one consumer only, so listening there would take the
     * reply away from the client; publishReply counts the replies sent to them instead.
     */
    private fun trackValidMessages(contract: AsyncFeatureMetadata) {
        val replyTopics = contract.resolvedOperationExchanges.targetChannelNames()

        if (replyTopics.isEmpty()) return

        val resolver = contract.resolver
        val groupedByServer = groupTopicsByServer(replyTopics, contract.spec)

        groupedByServer.forEach { (server, topics) ->
            val subscriber = subscriberFor(server.protocol, server.host, resolver, contract.spec)
            if (subscriber.protocol == AsyncProtocol.SQS_PROTOCOL) return@forEach

            topics.forEach { topic ->
                subscriber.startListening(server.host, executionMode, topic) { value ->
                    synchronized(validMessages) {
                        validMessages.add(value)
                    }
                }
            }
        }
    }

    /**
     * A topic with no servers in the spec goes to the default server from config. Otherwise each
     * server yields a key whose host comes from config for that protocol, falling back to the
     * spec's host when the lookup throws. For example, "orders" declared on kafka servers a and b
     * lands under a single key if config resolves both to the same host and the keys compare
     * equal; otherwise it lands under two keys.
     */
    private fun groupTopicsByServer(
        topics: Set<String>,
        specification: AsyncSpec
    ): Map<ServerWithFeatureMetadata, Set<String>> {
        val mapping = linkedMapOf<ServerWithFeatureMetadata, MutableSet<String>>()

        topics.forEach { topic ->
            val servers = specification.findServers(topic)
            if (servers.isEmpty()) {
                val defaultServerConfig =
                    AsyncClientServerConfig.loadDefaultServer(ralraroConfig, specification, executionMode)

                val fallbackKey = ServerWithFeatureMetadata(
                    defaultServerConfig.protocol,
                    defaultServerConfig.host,
                    specification.feature()
                )
                mapping.getOrPut(fallbackKey) { linkedSetOf() }.add(topic)
                return@forEach
            }

            servers.forEach { server ->
                val resolvedHost = try {
                    AsyncClientServerConfig.loadServer(ralraroConfig, specification, server.protocol, executionMode).host
                } catch (_: Exception) {
                    server.host
                }

                val key = ServerWithFeatureMetadata(server.protocol, resolvedHost, specification.feature())
                mapping.getOrPut(key) { linkedSetOf() }.add(topic)
            }
        }
        return mapping
    }

    /**
     * The first caller's resolver and spec configure the cached client, and later contracts on the
     * same broker reuse it. The factory receives the lowercased protocol while the key keeps the
     * original case, so "Kafka" and "kafka" give two clients.
     */
    private fun subscriberFor(protocol: String, host: String, resolver: Resolver, spec: AsyncSpec): AdminClient {
        return subscribers.getOrPut("$protocol:$host") {
            AdminClient.FACTORY.createAsyncClient(
                protocol = protocol.lowercase(),
                host = host,
                mode = executionMode,
                resolver = resolver,
                useAdmin = true,
                adminSettings = TimeoutConfig(),
                externalConfig = AsyncExternalConfig(),
                ralraroConfig = ralraroConfig,
                asyncSpec = spec,
            )
        }
    }

    /**
     * Cached the same way as subscribers, so each broker gets one admin client across all
     * contracts.
     */
    private fun adminClientFor(protocol: String, host: String, specification: AsyncSpec): BrokerAdmin {
        return adminClients.getOrPut("$protocol:$host") {
            AdminClient.FACTORY.createAdminClient(protocol, host, executionMode, specification, ralraroConfig)
        }
    }

    /**
     * distinctBy keeps the first exchange per operation name. Any failure notifies listeners and
     * yields null instead of throwing, so the message is treated as invalid: a
     * MismatchErrorException logs its own errors, and other errors print a stack trace.
     */
    private fun matchSpecification(
        message: MessageValue,
        exchanges: List<OperationExchange>,
        resolver: Resolver
    ): OperationExchange? {
        return try {
            message.selectMatchingMessage(exchanges.distinctBy { it.operation.name }, resolver) { it.operation }
        } catch (exception: MismatchErrorException) {
            val event = AsyncMockEvent.fromException(message, exception)
            listeners.onEach { it.onEvent(event) }
            exception.logErrors(executionMode)
            null
        } catch (exception: Throwable) {
            val event = AsyncMockEvent.fromException(message, exception)
            listeners.onEach { it.onEvent(event) }
            consoleLogWithTag("Some error occurred while validating the received message: ${exception.message}", executionMode)
            exception.printStackTrace()
            null
        }
    }

    /**
     * Matches again over the full exchange list. Unlike matchSpecification, this call is not
     * wrapped, so an exception here propagates out of the subscriber callback.
     */
    private fun publishReply(
        message: MessageValue,
        exchanges: List<OperationExchange>,
        resolver: Resolver,
        specification: AsyncSpec,
        matchedPattern: MessagePattern,
        consumerProtocol: AsyncProtocol,
    ) {
        val exchange = message.selectMatchingMessage(exchanges, resolver) { it.operation }
        val requestOperation = exchange.operation
        val replyOperation = exchange.replyOperation

        upsertMessage(requestMessages, message, specification, requestOperation)

        // With no reply operation, the exchange is recorded as a request-only success and
        // listeners receive an event with a null response.
        if (replyOperation == null) {
            val trackedMessage = AsyncTestResultRecord(
                operationExchange = exchange,
                asyncResult = AsyncResult(
                    actualMessageResult = MessageResult.create(
                        message = message,
                        result = Result.Success(),
                        protocol = consumerProtocol,
                        pattern = matchedPattern,
                    ),
                    operationExchange = exchange,
                    duration = 0L
                ),
                duration = 0,
                specification = exchange.specFile.canonicalPath,
                testType = "Mock",
            )
            synchronized(trackedMessages) {
                this.trackedMessages.add(trackedMessage)
            }

            val event = AsyncMockEvent.from(
                requestMessage = message,
                responseMessage = null,
                operationExchange = exchange
            )
            listeners.onEach { it.onEvent(event) }
            return
        }

        // Uses the first server that declares the reply channel, with its host resolved from
        // config as in groupTopicsByServer; if no server declares the channel, it uses the default
        // config under the name "default".
        val replyServer = run spec@{
            val servers = specification.findServers(replyOperation.channelName)

            if (servers.isNotEmpty()) {
                val server = servers.first()
                val resolvedHost = try {
                    AsyncClientServerConfig.loadServer(ralraroConfig, specification, server.protocol, executionMode).host
                } catch (_: Exception) {
                    server.host
                }
                return@spec Server(server.name, resolvedHost, server.protocol)
            }

            val config = AsyncClientServerConfig.loadDefaultServer(ralraroConfig, specification, executionMode)
            return@spec Server("default", config.host, config.protocol)
        }

        // The request is resolved against its own pattern, and the result, which may be null, is
        // passed to replyOperation.resolve when building the reply.
        val resolved = requestOperation.messagePattern.extractCorrelationId(message, resolver)

        val reply = replyOperation.resolve(
            resolver,
            resolved?.withDefault(null) { it }
        )

        consoleLogWithTag("Publishing reply message on '${replyOperation.channelName}': ${reply.withPattern(replyOperation.messagePattern).toPrettyString()}", executionMode)

        // The reply broker can differ from the request broker; its client comes from the same
        // "protocol:host" cache.
        val subscriber = subscriberFor(replyServer.protocol, replyServer.host, resolver, specification)
        subscriber.execute(
            operation = replyOperation,
            exchange = OperationExchange(operation = replyOperation, executionMode = executionMode, specFile = exchange.specFile),
            message = reply
        ).let { if (!it.isSuccess) throw ContractException(it.reportText) }
        if (subscriber.protocol == AsyncProtocol.SQS_PROTOCOL) synchronized(validMessages) { validMessages.add(reply) }

        // Recorded only after publish returns, so a failed publish leaves no tracked record and no
        // reply entry.
        val trackedExchange = AsyncTestResultRecord(
            operationExchange = exchange,
            asyncResult = AsyncResult(
                actualMessageResult = MessageResult.create(
                    message = message,
                    result = Result.Success(),
                    protocol = consumerProtocol,
                    pattern = matchedPattern,
                ),
                actualReplyMessageResult = MessageResult.create(
                    message = reply,
                    result = Result.Success(),
                    protocol = consumerProtocol,
                    pattern = replyOperation.messagePattern,
                ),
                operationExchange = exchange,
                duration = 0L
            ),
            duration = 0,
            specification = exchange.specFile.canonicalPath,
            testType = "Mock",
        )
        synchronized(trackedMessages) {
            this.trackedMessages.add(trackedExchange)
        }
        upsertMessage(replyMessages, reply, specification, replyOperation)

        val event = AsyncMockEvent.from(
            requestMessage = message,
            responseMessage = reply,
            operationExchange = exchange
        )
        listeners.onEach { it.onEvent(event) }
    }

    /**
     * Each expectation is checked on its own, and matches produce blank strings that are filtered
     * out; for example, an expected count of 1 on "pay" with 0 received gives "Expected 1 on topic
     * pay but received 0." plus a pointer to the count report.
     */
    private fun findCountMismatches(actual: Map<String, List<MessageValue>>): List<String> {
        val accumulateMismatches: (Expectation) -> String = { expectation ->
            val actualSize = actual.getOrDefault(expectation.topic, emptyList()).size
            if (actualSize != expectation.count) {
                "Expected ${expectation.count} on topic ${expectation.topic} but received $actualSize.${newLine}" +
                        "Refer to Message Count Report to verify the message counts on different topics."
            } else {
                ""
            }
        }

        val mismatches = this.expectations.map(accumulateMismatches)
        return mismatches.filter { it.isNotBlank() }
    }

    /**
     * Removes only the placeholder for the message's topic; real messages keep accumulating. For
     * example, the first "orders" message replaces that topic's placeholder, and the second is
     * appended beside it.
     */
    private fun upsertMessage(
        messages: MutableList<MessageValue>,
        message: MessageValue,
        spec: AsyncSpec,
        operation: Operation?
    ) {
        synchronized(messages) {
            messages.removeIf { it.topic == message.topic && it.isEmptyMessage() }
            messages.add(withSpecification(message, spec).withOperation(operation))
        }
    }

    /**
     * Adds the spec to the report metadata of a copy, leaving existing metadata entries in place.
     */
    private fun withSpecification(message: MessageValue, spec: AsyncSpec): MessageValue {
        return message.copy(
            metadataForReport = message.metadataForReport + mapOf("specification" to spec)
        )
    }

    /**
     * A null operation leaves the message unchanged, as happens for invalid messages.
     */
    private fun MessageValue.withOperation(operation: Operation?): MessageValue {
        if (operation == null) return this

        return this.copy(
            metadataForReport = this.metadataForReport + mapOf("operation" to operation)
        )
    }

    /**
     * Each placeholder has empty headers, an empty string payload and the emptyMessage flag, plus
     * the spec for the report.
     */
    private fun addEmptyMessages(
        messages: MutableList<MessageValue>,
        topics: Set<String>,
        spec: AsyncSpec
    ) {
        synchronized(messages) {
            messages.addAll(
                topics.map { topic ->
                    MessageValue.create(
                        topic = topic,
                        headers = emptyMap<String, Any>(),
                        payload = StringValue(""),
                        metadataForReport = mapOf(
                            "emptyMessage" to true,
                            "specification" to spec
                        )
                    )
                }
            )
        }
    }

    private fun writeUsageReport() {
        MockUsageReport(
            ralraroConfig = ralraroConfig,
            replies = synchronized(replyMessages) { replyMessages.toList() },
            requests = synchronized(requestMessages) { requestMessages.toList() },
            invalids = synchronized(invalidMessages) { invalidMessages.toList() },
            mockName = mockName,
            reportPath = "build/reports/ralraro/async/mock-usage-report.json"
        ).writeReport()
    }

    /**
     * Actual counts come from the brokers rather than from the tracked lists, and are summed
     * across brokers per topic; for example, 3 on one broker and 2 on another give 5. For expected
     * counts, the last expectation per topic wins.
     */
    private fun writeMessageCountReport() {
        val actualCounts = linkedMapOf<String, Int>()
        adminClients.values.forEach { admin ->
            admin.getMessageCounts().forEach { (topic, count) ->
                actualCounts[topic] = (actualCounts[topic] ?: 0) + count
            }
        }

        val expectedCounts = linkedMapOf<String, Int>()
        expectations.forEach { expectation ->
            expectedCounts[expectation.topic] = expectation.count
        }

        val report = MessageCountReport(
            actualCounts = actualCounts,
            expectedCounts = expectedCounts,
            executionMode = executionMode,
            reportFileName = MessageCountReport.reportNameFor(ExecutionMode.MOCK)
        )
        report.writeReport()
        report.writeSummary()
    }

    /**
     * Start and end timestamps are passed as 0, and all tracked records go into both the results
     * and the CTRF spec configs.
     */
    private fun writeCtrfReport() {
        val reportDir = "build/reports/ralraro/async/stub"
        val trackedMessages = synchronized(this.trackedMessages) { this.trackedMessages.toList() }

        consoleLogWithTag("Generating async CTRF stub report for ${trackedMessages.size} tests")

        val ctrfSpecConfigs =
            ctrfSpecConfigsFrom(
                ralraroConfig = ralraroConfig,
                results = trackedMessages,
                path = mockName,
                protocol = "ASYNCAPI"
            )

        ReportGenerator.generateReport(
            testResults = trackedMessages,
            startTimestamp = 0,
            endTimestamp = 0,
            ctrfSpecConfigs = CtrfReportBuilder.build(trackedMessages, ctrfSpecConfigs),
            outputDir = File(reportDir),
            metaVersion = "Ralraro-async" + VersionInfo.describe(),
            computeCoverageStatus = {
                AsyncTestResultRecord.computeCoverageStatus(filterIsInstance<AsyncTestResultRecord>())
            },
        )

        consoleLogWithTag("The ctrf report is saved at $reportDir", executionMode)
    }

    /**
     * Writes one JSON file per message under the topic, then a valid or invalid folder, named by
     * the current time in milliseconds and a unique suffix. The topic string is used directly as a
     * directory name.
     */
    private fun dumpMessage(message: MessageValue, pattern: MessagePattern?, isValid: Boolean) {
        debugLogWithTag("Dumping the received message into $trackedMessagesDir...")

        runCatching {
            val trackedMessageFolder = File("$trackedMessagesDir/${message.topic}")
            trackedMessageFolder.mkdirs()
            val validFolder = File(trackedMessageFolder, if (isValid) "valid" else "invalid")
            validFolder.mkdirs()
            val trackedMessageFile = File.createTempFile("${System.currentTimeMillis()}-", ".json", validFolder)

            // Get payload as string, and if failed, fall back to the raw payload.
            val payload = try {
                // Rendering through the matched pattern is tried first; the raw payload is the
                // fallback.
                if (pattern == null) message.payloadAsString() else message.withPattern(pattern).payloadAsString()
            } catch (e: Throwable) {
                message.payloadAsString()
            }

            FileOutputStream(trackedMessageFile).writer().use { writer ->
                val content = mapOf(
                    "topic" to message.topic,
                    "headers" to message.headers,
                    "payload" to payload
                )
                writer.write(content.asString())
            }
            debugLogWithTag("Successfully dumped the received message into $trackedMessagesDir")
        }.onFailure {
            val errorMessage = "Failed to dump the tracked message into the $trackedMessagesDir, reason/s: ${it.message}"
            consoleLogWithTag(errorMessage, executionMode)
            throw ContractException(errorMessage)
        }
    }
}
