package io.ralraro.async.core.exchange

import io.ralraro.async.core.ExecutionMode
import io.ralraro.async.core.admin.AdminClient
import io.ralraro.async.core.internal.result.MatchResults
import io.ralraro.async.core.config.AsyncExternalConfig
import io.ralraro.async.core.consoleLogWithTag
import io.ralraro.async.core.debugLogWithTag
import io.ralraro.async.core.constants.newLine
import io.ralraro.async.core.exchange2.Action
import io.ralraro.async.core.exchange2.Operation
import io.ralraro.async.core.exchange2.OperationExchange
import io.ralraro.async.core.message.MessageValue
import io.ralraro.async.core.report.TimeoutConfig
import io.ralraro.async.core.serverconfig.AsyncClientServerConfig
import io.ralraro.async.core.spec.AsyncSpec
import io.ralraro.core.Resolver
import io.ralraro.core.Result
import io.ralraro.core.RalraroConfig
import io.ralraro.core.pattern.ContractException
import io.ralraro.core.value.Value
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.joda.time.Instant
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.TimeUnit

/**
 * Runs one OperationExchange against a broker and reports an AsyncResult. All incoming messages
 * pass through a single shared listener thread into one unbounded channel, and the methods that
 * wait for a reply drain that channel.
 */
class MessageExchanger(
    val exchangeName: String,
    val isVerbose: Boolean,
    val exchange: OperationExchange,
    val resolver: Resolver,
    val ralraroConfig: RalraroConfig,
    val asyncSpec: AsyncSpec,
    val externalConfig: AsyncExternalConfig = AsyncExternalConfig(),
    val executionMode: ExecutionMode = ExecutionMode.TEST
) {

    /**
     * Single-thread scheduler that runs only the delayed listener-stop tasks queued in
     * runWithListener's finally block. Its thread ends a second after the last queued task, so
     * exchangers leave no thread behind.
     */
    private val scheduler = ScheduledThreadPoolExecutor(1).apply { setKeepAliveTime(1, TimeUnit.SECONDS); allowCoreThreadTimeOut(true) }
    /**
     * Holds the listener thread shared by all calls; it is null when no listener is running.
     * updateAndGet starts a listener only when this is empty, so later exchanges reuse the running
     * one.
     */
    private val listenerThread = AtomicReference<Thread?>()
    /**
     * Bumped on each runWithListener call. A scheduled stop task interrupts the listener only if
     * the counter still equals the value it captured. Example: call A takes 1, then call B takes 2
     * before A's 10000 ms stop fires; A's task sees 2 ≠ 1 and leaves the thread running for B.
     */
    private val generation = AtomicInteger(0)
    /**
     * Unlimited capacity, so the listener's trySend is never refused for lack of space. Messages
     * stay queued across exchanges until some waiter receives them.
     */
    private val messageChannel: Channel<MessageValue> = Channel(Channel.UNLIMITED)

    val action: Action
        get() = exchange.operation.action

    val topicName: String
        get() = exchange.operation.channelName
    val operationId: String
        get() = exchange.operation.operationId
    val targetTopic: String?
        get() = exchange.replyOperation?.channelName

    /**
     * Picks the flow. If the primary operation resolves to RECEIVE for this execution mode, it
     * runs a receive. If there is no secondary operation, it runs a send. Otherwise it runs a
     * request-reply. Any Throwable is logged, its stack trace printed, and it is rethrown wrapped
     * in RuntimeException, so the caller gets no AsyncResult in that case.
     */
    fun execute(timeout: TimeoutConfig = TimeoutConfig()): AsyncResult {
        val start = Instant.now()

        try {
            val primary = exchange.operation
            val secondary = exchange.replyOperation

            return when {
                primary.isReceiveAction() -> executeReceive(
                    operation = primary,
                    timeout = timeout,
                    start = start
                )

                // Reached only when the primary is not a receive. A null secondary means a
                // send-only check, so the else branch sees a non-null secondary, which its !!
                // relies on.
                secondary.isAbsent() -> executeSend(
                    timeout = timeout,
                    start = start
                )

                else -> executeRequestReply(
                    primary = primary,
                    secondary = secondary!!,
                    timeout = timeout,
                    start = start
                )
            }
        } catch (e: Throwable) {
            consoleLogWithTag("Some error occurred while executing the test: ${e.message}", executionMode)
            consoleLogWithTag("Ensure that kafka broker is running on the specified broker server urls.", executionMode)
            e.printStackTrace()
            throw RuntimeException(e)
        }
    }

    /**
     * Without a secondary, the result comes straight from the primary client's execute. With
     * a secondary, the listener on the secondary's channel starts before the primary is sent, so
     * an early reply is queued rather than missed. Any Exception from subscribing or from
     * execute becomes a failed AsyncResult rather than a throw. The stop is scheduled 10000
     * ms later.
     */
    fun runExchange(
        exchange: OperationExchange,
        timeout: TimeoutConfig = TimeoutConfig()
    ): AsyncResult {
        val start = Instant.now()
        val primary = exchange.operation
        val secondary = exchange.replyOperation
        // Created before the branch because both paths send through this client.
        val primaryClient = createAdminClient(primary, timeout)

        if (secondary != null) {
            val secondaryClient = createAdminClient(secondary, timeout)
            return runWithListener(
                topic = secondary.channelName,
                adminClient = secondaryClient,
                onError = { error ->
                    AsyncResult(
                        actualMessageResult = MessageResult.create(
                            message = null,
                            result = Result.Failure(
                                error.message
                                    ?: "Some error occurred while subscribing to the topic '${secondary.channelName}'"
                            ), protocol = secondaryClient.protocol
                        ),
                        duration = Instant.now().millis - start.millis,
                        operationExchange = exchange
                    )
                },
                body = { primaryClient.execute(primary, exchange) },
                cancelImmediately = false
            )
        }

        return primaryClient.execute(primary, exchange)
    }

    /**
     * Makes sure the shared listener is running, calls publish only after that, then waits up to
     * messageWaitTimeout for a message whose correlation id matches value. Any Exception is
     * rethrown as a ContractException carrying the resolved failure report text. The stop is
     * scheduled with zero delay, but the generation check still keeps the listener if a newer call
     * has started.
     */
    fun publishAndAwait(
        operation: Operation,
        value: Value? = null,
        timeout: TimeoutConfig = TimeoutConfig(),
        publish: () -> Unit = {},
    ): MessageValue {
        val start = Instant.now()
        val adminClient = createAdminClient(operation, timeout)

        return runWithListener(
            topic = operation.channelName,
            adminClient = adminClient,
            publish = {
                if (isVerbose) consoleLogWithTag(
                    "Waiting for a message on topic '${operation.channelName}'...",
                    executionMode
                )
                publish()
            },
            onError = { error ->
                throw ContractException(AsyncResult(
                    actualMessageResult = MessageResult.create(
                        message = null,
                        result = Result.Failure(
                            error.message
                                ?: "Some error occurred while subscribing to the topic '${operation.channelName}'"
                        ), protocol = adminClient.protocol
                    ),
                    duration = Instant.now().millis - start.millis,
                    operationExchange = exchange
                ).resolve().reportText, operation.channelName)
            },
            body = { receiveWithTimeout(operation, value, timeout.messageWaitTimeout) },
            cancelImmediately = true
        )
    }

    /**
     * Passes no correlation value, so awaitMatchingMessage compares no correlation id itself.
     */
    private fun executeReceive(
        operation: Operation,
        timeout: TimeoutConfig,
        start: Instant
    ): AsyncResult {
        return executeWithProtocol(
            operation = operation,
            exchange = exchange,
            value = null,
            timeout = timeout,
            start = start
        )
    }

    /**
     * On failure the duration is recomputed before returning. On success, the side-effect hook may
     * still turn the result into a failure.
     */
    private fun executeSend(
        timeout: TimeoutConfig,
        start: Instant
    ): AsyncResult {
        val result = runExchange(exchange, timeout)
        if (!result.isSuccess) return result.copy(duration = Instant.now().millis - start.millis)
        return checkSideEffect(result, start)
    }

    private fun executeRequestReply(
        primary: Operation,
        secondary: Operation,
        timeout: TimeoutConfig,
        start: Instant
    ): AsyncResult {
        // Resolved before the success check. A failed primary returns at once, without waiting for
        // a reply.
        val primaryResult = runExchange(exchange, timeout).resolve()

        if (!primaryResult.isSuccess) return primaryResult

        // The correlation id taken from the primary's actual message becomes the value the reply
        // must match. It is null when there is no message.
        val responseValue = extractResponseValue(primaryResult, primary)
        val secondaryResult = executeWithProtocol(
            operation = secondary,
            exchange = exchange,
            value = responseValue,
            timeout = timeout,
            start = start
        )

        // The primary's message goes in actualMessageResult and the reply's in
        // expectedMessageResult. The duration spans both steps.
        return AsyncResult(
            actualMessageResult = primaryResult.actualMessageResult,
            actualReplyMessageResult = secondaryResult.actualMessageResult,
            duration = Instant.now().millis - start.millis,
            operationExchange = exchange
        )
    }

    private fun executeWithProtocol(
        operation: Operation,
        exchange: OperationExchange,
        value: Value?,
        timeout: TimeoutConfig,
        start: Instant
    ): AsyncResult {
        // The client is created here only to read its protocol before the try, so the catch block
        // can still tag a failure with it.
        val protocol = createAdminClient(operation, timeout).protocol
        return try {
            // triggerEvent runs as the publish step, after the listener is up, so a message the
            // trigger causes lands in the channel.
            val message = publishAndAwait(
                operation = operation,
                value = value,
                timeout = timeout,
                publish = { triggerEvent() }
            )

            // Pass or fail is decided by this validation result. Whether response values are also
            // checked comes from the config flag.
            val result = operation.messagePattern.validate(
                message, resolver, operation.messageExample, ralraroConfig.isResponseValueValidationEnabled()
            )
            AsyncResult(
                actualMessageResult = MessageResult.create(
                    message = message,
                    result = result,
                    protocol = protocol,
                    pattern = operation.messagePattern
                ),
                duration = Instant.now().millis - start.millis,
                operationExchange = exchange
            )
        } catch (e: Exception) {
            // Timeouts, trigger failures and subscription errors all arrive here as exceptions and
            // become a failure carrying their message, with a default message naming the channel.
            AsyncResult(
                actualMessageResult = MessageResult.create(
                    message = null,
                    result = Result.Failure(
                        e.message
                            ?: "Some error occurred while waiting for a message on topic '${operation.channelName}'"
                    ), protocol = protocol
                ),
                duration = Instant.now().millis - start.millis,
                operationExchange = exchange
            )
        }
    }

    /**
     * Returns the input unchanged when no hook is configured. Otherwise it blocks on the hook. A
     * false result replaces the actual message's result with a Failure and refreshes the duration.
     */
    private fun checkSideEffect(result: AsyncResult, start: Instant): AsyncResult {
        val sideEffectCheck = exchange.operation.sideEffectCheck ?: return result
        consoleLogWithTag("Checking side effect using the hook specified at 'x-ralraro-side-effect'")
        val isSuccess = runBlocking { sideEffectCheck.execute() }
        if (!isSuccess) {
            val message = "The intended side effect did not happen or failed to check the side effect."
            consoleLogWithTag(message, executionMode)
            return result.copy(
                actualMessageResult = result.actualMessageResult?.copy(result = Result.Failure(message)),
                duration = Instant.now().millis - start.millis
            )
        }

        consoleLogWithTag("The intended side effect is successful.", executionMode)
        return result
    }

    private fun extractResponseValue(
        result: AsyncResult,
        operation: Operation
    ): Value? {
        val message = result.actualMessage ?: return null
        return operation.messagePattern.extractCorrelationId(message, resolver)?.withDefault(null) { it }
    }

    /**
     * Bridges the suspend wait into blocking code with runBlocking.
     */
    private fun receiveWithTimeout(
        operation: Operation,
        value: Value?,
        timeoutMillis: Long?
    ): MessageValue = runBlocking {
        try {
            // A null messageWaitTimeout falls back to 10000 ms.
            withTimeout(timeoutMillis ?: 10000) {
                awaitMatchingMessage(messageChannel, operation, value)
            }
        } catch (_: TimeoutCancellationException) {
            // The coroutine timeout is turned into a ContractException so callers see a contract
            // failure that points to the Message Count Report.
            throw ContractException(
                "Timeout waiting for a message on topic '${operation.channelName}'.${newLine}Refer to Message Count Report to verify the message counts on different topics."
            )
        }
    }

    /**
     * Loops until a message matches. A message that does not match is taken off the channel and
     * dropped, so later waiters never see it. The loop ends only by returning a match or being
     * cancelled by the surrounding withTimeout.
     */
    private suspend fun awaitMatchingMessage(
        channel: Channel<MessageValue>,
        operation: Operation,
        value: Value?,
    ): MessageValue {
        while (true) {
            val messageValue = channel.receive()
            // The payload is decoded against the expected pattern before any correlation check.
            val decodedMessage = messageValue.withPattern(operation.messagePattern)
            // When no value is given, matchResults is null and no correlation id is compared.
            val matchResults = value?.let { operation.messagePattern.matchCorrelationId(value, decodedMessage, resolver) }
            val results = MatchResults.evaluate(matchResults)

            if (isVerbose) consoleLogWithTag("Received a message on topic '${operation.channelName}' (match=${results.isSuccess()}):\n${decodedMessage.toPrettyString()}", executionMode)
            if (results.isSuccess()) return decodedMessage
            if (isVerbose) {
                consoleLogWithTag(results.reportString(), executionMode)
                consoleLogWithTag(
                    "Message didn't match the expected correlationId, waiting for another message..",
                    executionMode
                )
            }
        }
    }

    /**
     * With no hook configured it only logs and returns, so waiting goes on without a trigger. A
     * hook that returns false throws ContractException. publishAndAwait's onError wraps that, and
     * executeWithProtocol records it as a failure.
     */
    private fun triggerEvent() {
        val ralraroTrigger = exchange.operation.ralraroTrigger
        debugLogWithTag("Checking for trigger hook: x-ralraro-trigger = $ralraroTrigger")
        if (ralraroTrigger != null) {
            consoleLogWithTag("Attempting to trigger event using 'x-ralraro-trigger'", executionMode)
            val isTriggerSuccessful = runBlocking { ralraroTrigger.execute() }
            if (isTriggerSuccessful) {
                consoleLogWithTag("Successfully triggered the event using 'x-ralraro-trigger'.", executionMode)
            } else {
                consoleLogWithTag("Failed to trigger the event using 'x-ralraro-trigger'.", executionMode)
                throw ContractException("Failed to trigger the event using 'x-ralraro-trigger'.")
            }
        } else {
            consoleLogWithTag("No trigger hook specified ('x-ralraro-trigger'). Skipping trigger mechanism.", executionMode)
        }
    }

    /**
     * Runs in this order: claim a generation, start the listener if absent, publish, then body.
     * Publishing after subscribing keeps messages from being missed. Any Exception from these
     * steps goes to onError. The finally block always schedules a stop, even when onError itself
     * throws.
     */
    private fun <T> runWithListener(
        topic: String,
        adminClient: AdminClient,
        publish: () -> Unit = {},
        onError: (Exception) -> T,
        body: () -> T,
        cancelImmediately: Boolean,
    ): T {
        // Captured for the stop task, which compares it with the counter when it fires.
        val currentGen = generation.incrementAndGet()
        try {
            // An existing listener is kept as is, whatever topic or client is passed now.
            listenerThread.updateAndGet { existing ->
                existing ?: startListener(adminClient, topic)
            }

            publish()
            return body()
        } catch (error: Exception) {
            return onError(error)
        } finally {
            // Stop the shared listener only if no later exchange has started using it in the meantime
            scheduler.schedule({
                if (generation.get() == currentGen) {
                    val currentListener = listenerThread.getAndSet(null)
                    currentListener?.interrupt()
                }
            }, if (cancelImmediately) 0 else 10000, TimeUnit.MILLISECONDS)
        }
    }

    private fun startListener(adminClient: AdminClient, topic: String): Thread {
        // The callback pushes every received message into the shared channel. The result of
        // trySend is not checked.
        return adminClient.startListening(resolveTopicHost(topic), executionMode, topic) { messageChannel.trySend(it) }
    }

    /**
     * If the spec lists no servers for the topic, the host comes from the execution-mode config.
     * Otherwise it comes from the server config for the first server's protocol, and falls back
     * to that server's own host if the lookup throws.
     */
    private fun resolveTopicHost(topic: String): String {
        val topicServers = asyncSpec.findServers(topic)
        return if (topicServers.isEmpty()) {
            AsyncClientServerConfig.loadDefaultServer(ralraroConfig, asyncSpec, executionMode).host
        } else {
            val firstServer = topicServers.first()
            try {
                AsyncClientServerConfig.loadServer(ralraroConfig, asyncSpec, firstServer.protocol, executionMode).host
            } catch (_: Exception) {
                firstServer.host
            }
        }
    }

    /**
     * Builds a new client through the factory on every call; nothing is cached here.
     */
    private fun createAdminClient(operation: Operation, timeout: TimeoutConfig): AdminClient {
        return AdminClient.FACTORY.createClient(
            operation = operation,
            adminSettings = timeout,
            resolver = resolver,
            asyncSpec = asyncSpec,
            executionMode = executionMode,
            externalConfig = externalConfig,
            ralraroConfig = ralraroConfig
        )
    }


    private fun Operation?.isAbsent() = this == null
    /**
     * The action is mapped through the execution mode before the compare, so the same operation
     * can count as a receive in one mode and not in another.
     */
    private fun Operation.isReceiveAction() = this.action.forExecutionMode(executionMode) == Action.RECEIVE
}
